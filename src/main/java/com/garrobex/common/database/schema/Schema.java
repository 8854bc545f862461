package com.garrobex.common.database.schema;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A database schema class designed to make it easy to define a database schema
 * in which columns, tables and other database elements can be added and removed
 * between versions. Using this class one can easily upgrade between different 
 * database versions without writing complex SQL statements.
 */
public final class Schema {
    /**
     * Tables always sit ahead of indexes, views and triggers in this list (see add), so create
     * builds tables before anything that refers to them.
     */
    private final ArrayList<SchemaElement> mElements = new ArrayList<SchemaElement>();
    private final ArrayList<Table> mTables = new ArrayList<Table>();
    /**
     * Upgrade actions keyed by the version they run at. Several actions for one version run in the
     * order they were added.
     */
    private final HashMap<Integer, ArrayList<UpgradeAction>> mActions = new HashMap<Integer, ArrayList<UpgradeAction>>();
    private final int mVersion;
    /**
     * Insertion point for the next table in mElements. Everything at or after it is a non-table
     * element.
     */
    private int mTableIndex = 0;

    /**
     * As a removal version it means the element is never removed. In recovery it means no valid
     * earlier version was found.
     */
    public static final int INVALID_VERSION = -1;

    /**
     * Constructor should only be called by the {@link SchemaBuilder} class.
     * 
     * @param version The latest version of the schema.
     */
    Schema(int version) {
        mVersion = version;
    }

    /**
     * Creates the database schema for the targeted version.
     * 
     * @param version The version to build the schema for.
     * @param db The database.
     */
    public void create(final int version, final SQLiteDatabase db) {
        // Only versions 1..mVersion can be created. Zero or a future version throws before any
        // transaction starts.
        if (version > mVersion || version < 1) {
            throw new IllegalArgumentException("Invalid version:" + version);
        }

        // The false result is only passed back. execInTransaction still commits as long as nothing
        // throws.
        execInTransaction(db, new Function() {
            @Override
            public boolean exec() {
                createInTransaction(version, db);
                return false;
            }
        });
    }

    /**
     * Drops the existing database schema. Nothing is preserved so use with
     * extreme caution.
     * 
     * @param db The database.
     */
    public void drop(final SQLiteDatabase db) {
        execInTransaction(db, new Function() {
            @Override
            public boolean exec() {
                dropInTransaction(db);
                return true;
            }
        });
    }

    /**
     * Upgrades the database schema to the target version, preserving existing
     * data where possible.
     * 
     * @param from The current version of the database schema.
     * @param to The target version of the database schema.
     * @param db The database.
     */
    public void upgrade(final int from, final int to, final SQLiteDatabase db) {
        // Requires 1 <= from < to <= mVersion. Downgrades and same-version calls throw.
        if (to > mVersion || to < 1 || from < 1 || from > mVersion || from >= to) {
            throw new IllegalArgumentException("Invalid upgrade versions: " + from + ", " + to);
        }

        execInTransaction(db, new Function() {
            @Override
            public boolean exec() {
                upgradeInTransaction(from, to, db);
                return true;
            }
        });
    }

    /**
     * Return true if all tables in a database match the schema for the database
     * version specified in version.
     * 
     * @param version The version to compare the schema to.
     * @param db The database.
     * @return True if the database schema is valid.
     */
    public boolean isValid(int version, SQLiteDatabase db) {
        // Holds every name in sqlite_master with its stored CREATE sql. Matched entries are
        // removed, so the second pass sees only leftovers.
        HashMap<String, String> dbSchema = getDbSchema(db);

        for (SchemaElement e : mElements) {
            String def = dbSchema.get(e.mName);

            // Elements outside this version are skipped here. The second pass checks that they are
            // absent.
            if (!e.existsForVersion(version)) {
                continue;
            }

            if (def == null || !e.isValid(version, def)) {
                return false;
            }

            // Removing the match keeps the second pass from treating a valid element as
            // unexpected.
            dbSchema.remove(e.mName);
        }

        // Check that all items in the db are expected to be in the db.
        for (SchemaElement e : mElements) {
            String def = dbSchema.get(e.mName);
            // Only names the schema declares are checked. Other objects in sqlite_master never
            // make the database invalid.
            if (!e.existsForVersion(version) && def != null) {
                return false;
            }
        }

        return true;
    }

    /**
     * Recovers an invalid or corrupted database of a particular version.
     * Recovery here doesn't necessarily mean that all of the data is salvaged.
     * If the database can't be upgraded from a valid earlier version then the
     * data will be lost.
     * 
     * @param version The version of the database to recover to.
     * @param db The database to recover
     * @return True if the data could be recovered, False if not.
     */
    public boolean recover(final int version, final SQLiteDatabase db) {
        // True when the database was already valid or an upgrade made it valid. False when it had
        // to be dropped and recreated.
        return execInTransaction(db, new Function() {
            @Override
            public boolean exec() {
                return recoverInTransaction(version, db);
            }
        });
    }

    private void createInTransaction(int version, SQLiteDatabase db) {
        // Every element present at version is created, tables first because of the element order.
        createNewElements(mElements, 0, version, db);
    }

    private void dropInTransaction(SQLiteDatabase db) {
        // Drops the elements of every version, not just the current one. The IF EXISTS statements
        // make absent ones harmless.
        for (SchemaElement e : mElements) {
            db.execSQL(e.dropStatement());
        }
    }

    /**
     * The order is: drop elements gone in to, then alter or rebuild tables, then create.
     * createNewElements covers every element present at to, so indexes and triggers lost when a
     * table is rebuilt are created again. IF NOT EXISTS skips the ones still there.
     */
    private void upgradeSchema(int from, int to, SQLiteDatabase db) {
        removeOldElements(mElements, from, to, db);

        for (Table t : mTables) {
            t.upgrade(from, to, db);
        }

        createNewElements(mElements, from, to, db);
    }

    private void upgradeInTransaction(int from, int to, SQLiteDatabase db) {
        int currentVersion = from;

        // Versions without actions are merged into one upgradeSchema jump. Example: from 2 to 6
        // with actions only at 5. i=3 is skipped, i=4 upgrades 2->4, i=5 upgrades 4->5 between its
        // hooks, and i=6 upgrades 5->6 because it is the target.
        for (int i = from + 1; i <= to; i++) {
            ArrayList<UpgradeAction> actions = mActions.get(i);
            ArrayList<UpgradeAction> nextActions = null;

            if (i < to) {
                nextActions = mActions.get(i + 1);
            }

            // The latest version always needs to be upgraded to, otherwise we
            // only need to upgrade if there are actions or actions for the next
            // version
            // (the next action alters how we generate the upgrade).
            if (i == to || (actions != null && actions.size() != 0)
                    || (nextActions != null && nextActions.size() != 0)) {

                if (actions != null) {
                    for (UpgradeAction action : actions) {
                        // Before-hooks see the schema at currentVersion, which may be several
                        // versions below i.
                        action.onBeforeUpgrade(i, db);
                    }
                }

                // Can span several versions at once, because skipped versions leave currentVersion
                // behind.
                upgradeSchema(currentVersion, i, db);

                if (actions != null) {
                    for (UpgradeAction action : actions) {
                        action.onAfterUpgrade(i, db);
                    }
                }

                // Only advanced when a step ran, so the next step starts from the last schema
                // actually applied.
                currentVersion = i;
            }
        }
    }

    /**
     * Finds the newest older version the database matches and upgrades from it. If that fails, the
     * database is dropped and created again.
     */
    private boolean recoverInTransaction(int version, SQLiteDatabase db) {
        boolean result = true;

        if (!isValid(version, db)) {
            int currentVersion = INVALID_VERSION;
            // Searches downward, so the newest matching version wins and the least upgrade work is
            // done.
            for (int i = version - 1; i >= 1; i--) {
                if (isValid(i, db)) {
                    currentVersion = i;
                    break;
                }
            }

            if (currentVersion != INVALID_VERSION) {
                // This runs inside the open transaction. execInTransaction sees inTransaction and
                // calls straight through.
                upgrade(currentVersion, version, db);
            }

            // If upgrading didn't work then drop and create anew.
            if (!isValid(version, db)) {
                // All data is lost here, which the false result reports to the caller.
                drop(db);
                create(version, db);
                result = false;
            }
        }

        return result;
    }

    /**
     * Tables go in at mTableIndex, so they stay before every non-table element and keep their own
     * declaration order. Other elements are appended.
     */
    void add(SchemaElement e) {
        if (e instanceof Table) {
            mElements.add(mTableIndex++, e);
            mTables.add((Table) e);
        } else {
            mElements.add(e);
        }
    }

    void add(int version, UpgradeAction action) {
        ArrayList<UpgradeAction> actions = mActions.get(version);

        if (actions == null) {
            actions = new ArrayList<UpgradeAction>();
            mActions.put(version, actions);
        }

        actions.add(action);
    }

    /**
     * The Function's result is returned as is and never decides the commit. An exception skips
     * setTransactionSuccessful, so endTransaction rolls back.
     */
    private boolean execInTransaction(SQLiteDatabase db, Function f) {
        boolean exec;

        // There are cases when we actually get here in a transaction. In that
        // case calling beginTransaction/endTransaction won't do what we expect.
        if (db.inTransaction()) {
            // Nested call: the outer caller's transaction owns the commit or rollback.
            exec = f.exec();
        } else {
            try {
                db.beginTransaction();
                exec = f.exec();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        return exec;
    }

    private HashMap<String, String> getDbSchema(SQLiteDatabase db) {
        // Lists tables, indexes, views and triggers. For automatic indexes the sql column is NULL.
        Cursor c = db.rawQuery("SELECT name, sql FROM sqlite_master ", null);
        HashMap<String, String> map = new HashMap<String, String>();
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        map.put(c.getString(0), c.getString(1));
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }

        return map;
    }

    /**
     * Creates every element present at to, including ones that already exist. Their IF NOT EXISTS
     * statements make those no-ops.
     */
    private void createNewElements(ArrayList<? extends SchemaElement> elements, int from, int to,
            SQLiteDatabase db) {

        for (SchemaElement e : elements) {
            if (e.existsForVersion(to)) {
                e.create(to, db);
            }
        }
    }

    /**
     * Drops only elements that existed at from and are gone at to. Elements absent in both are
     * left alone.
     */
    private void removeOldElements(ArrayList<? extends SchemaElement> elements, int from, int to,
            SQLiteDatabase db) {

        for (SchemaElement e : elements) {
            // If the element doesn't exist in the upgraded version, but did exist
            // in the current version then remove it.
            if (!e.existsForVersion(to) && e.existsForVersion(from)) {
                e.remove(db);
            }
        }
    }

    /**
     * A base class that represents an element the schema.
     */
    public abstract static class SchemaElement {
        public final String mName;
        public final String mDefinition;
        public final int mVersionAdded;
        public final int mVersionRemoved;

        SchemaElement(String name, String definition, int versionAdded, int versionRemoved) {
            mName = name;
            mDefinition = definition;
            mVersionAdded = versionAdded;
            mVersionRemoved = versionRemoved;
        }

        public void create(int version, SQLiteDatabase db) {
            db.execSQL(createStatement(version));
        }

        public void remove(SQLiteDatabase db) {
            db.execSQL(dropStatement());
        }

        public boolean isValid(int version, String dbCreateStatement) {
            String createStatement = createStatement(version);

            // Strip the IF NOT EXISTS clause so the expected statement can be
            // compared with the one stored in the database.
            createStatement = createStatement.replace("IF NOT EXISTS ", "");

            // A NULL stored sql never matches.
            return dbCreateStatement != null
                    && isSqlEqual(dbCreateStatement, createStatement);
        }

        /**
         * Equal when the texts differ only in spaces, tabs or newlines, or in letter case outside
         * single-quoted literals. Example: "create table t (a int)" matches "CREATE TABLE t(a
         * INT)".
         */
        private boolean isSqlEqual(String s1, String s2) {
            boolean same = false;
            SqlIterator iter1 = new SqlIterator(s1);
            SqlIterator iter2 = new SqlIterator(s2);

            while (iter1.hasNext() && iter2.hasNext()) {
                char c1 = iter1.next();
                char c2 = iter2.next();

                if (c1 != c2) {
                    return same;
                }
            }

            // Both iterators should be expired and hence equal.
            same = (iter1.hasNext() == iter2.hasNext());

            return same;
        }

        /**
         * Return true if the element should exist for the given database
         * version.
         * 
         * @param version The database version.
         * @return True if the element should exist for the given database
         *         version.
         */
        public boolean existsForVersion(int version) {
            // Example: added 2, removed 5 exists for 2, 3 and 4, but not for 1 or 5.
            return (mVersionRemoved == INVALID_VERSION || version < mVersionRemoved)
                    && version >= mVersionAdded;
        }

        protected abstract String createStatement(int version);

        protected abstract String dropStatement();
    }

    /**
     * An index in the schema.
     */
    public static class Index extends SchemaElement {
        Index(String name, String definition, int versionAdded) {
            this(name, definition, versionAdded, Schema.INVALID_VERSION);
        }

        Index(String name, String definition, int versionAdded, int versionRemoved) {
            super(name, definition, versionAdded, versionRemoved);
        }

        @Override
        protected String createStatement(int version) {
            return "CREATE INDEX IF NOT EXISTS " + mName + " " + mDefinition;
        }

        @Override
        protected String dropStatement() {
            return "DROP INDEX IF EXISTS " + mName;
        }
    }

    /**
     * A view in the schema.
     */
    public static class View extends SchemaElement {
        View(String name, String definition, int versionAdded) {
            this(name, definition, versionAdded, Schema.INVALID_VERSION);
        }

        View(String name, String definition, int versionAdded, int versionRemoved) {
            super(name, definition, versionAdded, versionRemoved);
        }

        @Override
        protected String createStatement(int version) {
            return "CREATE VIEW IF NOT EXISTS " + mName + " AS " + mDefinition;
        }

        @Override
        protected String dropStatement() {
            return "DROP VIEW IF EXISTS " + mName;
        }
    }

    /**
     * A trigger in the schema.
     */
    public static class Trigger extends SchemaElement {
        Trigger(String name, String definition, int versionAdded) {
            this(name, definition, versionAdded, Schema.INVALID_VERSION);
        }

        Trigger(String name, String definition, int versionAdded, int versionRemoved) {
            super(name, definition, versionAdded, versionRemoved);
        }

        @Override
        protected String createStatement(int version) {
            return "CREATE TRIGGER IF NOT EXISTS " + mName + " " + mDefinition;
        }

        @Override
        protected String dropStatement() {
            return "DROP TRIGGER IF EXISTS " + mName;
        }
    }

    /**
     * The tokenizer of a full-text search table.
     */
    public static class Tokenizer extends SchemaElement {
        private static final String ELEMENT_NAME = "THE_TOKENIZER";

        Tokenizer(String definition, int versionAdded) {
            this(definition, versionAdded, Schema.INVALID_VERSION);
        }

        Tokenizer(String definition, int versionAdded, int versionRemoved) {
            super(ELEMENT_NAME, definition, versionAdded, versionRemoved);
        }

        @Override
        protected String createStatement(int version) {
            // Rendered inside the FTS table's column list as TOKENIZE= followed by the definition.
            return "TOKENIZE=" + mDefinition;
        }

        @Override
        protected String dropStatement() {
            // It has no statement of its own. Removing it goes through the table rebuild in
            // Table.upgrade.
            return null;
        }
    }

    /**
     * A constraint of a table.
     */
    public static class Constraint extends SchemaElement {
        boolean mNameless;

        Constraint(String name, String definition, int versionAdded) {
            this(name, definition, versionAdded, Schema.INVALID_VERSION, false);
        }

        Constraint(String name, String definition, int versionAdded,
                int versionRemoved) {
            this(name, definition, versionAdded, versionRemoved, false);
        }

        Constraint(String name, String definition, int versionAdded,
                int versionRemoved, boolean nameless) {
            super(name, definition, versionAdded, versionRemoved);
            mNameless = nameless;
        }

        @Override
        protected String createStatement(int version) {
            StringBuilder statement = new StringBuilder();
            // Nameless constraints omit the prefix. The result is just the definition rather than
            // CONSTRAINT name definition.
            if (!mNameless) {
                statement.append("CONSTRAINT " + mName + " ");
            }

            statement.append(mDefinition);
            return statement.toString();
        }

        @Override
        protected String dropStatement() {
            // It has no statement of its own. Removing it goes through the table rebuild in
            // Table.upgrade.
            return null;
        }
    }

    /**
     * A column of a table.
     */
    public static class Column extends SchemaElement {
        Column(String name, String definition, int versionAdded) {
            this(name, definition, versionAdded, Schema.INVALID_VERSION);
        }

        Column(String name, String definition, int versionAdded, int versionRemoved) {
            super(name, definition, versionAdded, versionRemoved);
        }

        @Override
        protected String createStatement(int version) {
            return mName + " " + mDefinition;
        }

        @Override
        protected String dropStatement() {
            // It has no statement of its own. Removing it goes through the table rebuild in
            // Table.upgrade.
            return null;
        }
    }

    /**
     * A table in the schema.
     */
    public static class Table extends SchemaElement {
        /**
         * mColumns drives the data copy and ADD COLUMN. mElements keeps columns, constraints and
         * the tokenizer in declaration order for the CREATE statement.
         */
        private final ArrayList<Column> mColumns = new ArrayList<>();
        private final ArrayList<SchemaElement> mElements = new ArrayList<>();
        private String mCreateStatement = null;

        Table(String name, int versionAdded, int versionRemoved) {
            super(name, null, versionAdded, versionRemoved);
        }

        Table(String name, int versionAdded) {
            this(name, versionAdded, Schema.INVALID_VERSION);
        }

        public void addColumn(Column c) {
            mColumns.add(c);
            mElements.add(c);

            // We've changed the list of columns and can no longer trust the
            // existing create statement.
            mCreateStatement = null;
        }

        public void addConstraint(Constraint c) {
            mElements.add(c);

            // We've changed the list of constraints and can no longer trust the
            // existing create statement.
            mCreateStatement = null;
        }

        private void upgrade(int from, int to, SQLiteDatabase db) {
            // A table created or dropped in this step is handled by createNewElements or
            // removeOldElements instead.
            if (!existsForVersion(to) || !existsForVersion(from)) {
                return;
            }

            boolean copyTable = false;

            for (SchemaElement e : mElements) {
                // If this column exists in the current version but not the upgraded version we
                // are forced to copy the existing data in the table into a new table. This is
                // because sqlite does not support the removal of columns
                // easily.
                if (e.existsForVersion(from) && !e.existsForVersion(to)) {
                    copyTable = true;
                    break;
                } else if (!e.existsForVersion(from) && e.existsForVersion(to)) {
                    // Only new columns can be added in place. A new constraint or tokenizer, or
                    // any addition to a table without ADD COLUMN, forces a rebuild.
                    if (!(e instanceof Column) || !supportsAddColumn()) {
                        copyTable = true;
                        break;
                    }
                }
            }

            if (copyTable) {
                copyTableData(from, to, db);
            } else if (supportsAddColumn()) {
                for (Column c : mColumns) {
                    if (!c.existsForVersion(from) && c.existsForVersion(to)) {
                        addColumn(to, c, db);
                    }
                }
            }
        }

        /**
         * FtsTable returns false, so FTS tables are always rebuilt when their elements change.
         */
        protected boolean supportsAddColumn() {
            return true;
        }

        private void copyTableData(int from, int to, SQLiteDatabase db) {
            String tempName = "temp_" + mName;

            // The old table moves aside first, because create uses IF NOT EXISTS and would
            // otherwise do nothing.
            db.execSQL("ALTER TABLE " + mName + " RENAME TO " + tempName);
            create(to, db);

            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (Column c : mColumns) {
                // Copies columns present in both versions, plus columns re-declared under an old
                // name. New columns get their defaults. Example: v1 has a,b and v2 drops b and
                // adds c, so only "a" is copied.
                if (c.existsForVersion(to) && (c.existsForVersion(from)
                        || wasRedefined(from, c))) {
                    if (first) {
                        first = false;
                    } else {
                        sb.append(", ");
                    }
                    sb.append(c.mName);
                }
            }

            String columns = sb.toString();

            // Copy data back from the temporary table into the newly created table.
            db.execSQL("INSERT INTO " + mName + "(" + columns + ") SELECT " + columns + " FROM "
                    + tempName);
            db.execSQL("DROP TABLE " + tempName);
        }

        /**
         * Detect if the column/element was previously defined then redefined.
         */
        private boolean wasRedefined(int version, Column c) {
            for (Column oldColumn : mColumns) {
                // True when another Column object with the same name existed at version. That
                // means the column was removed and re-declared, and its data is still carried
                // over.
                if (oldColumn != c && oldColumn.existsForVersion(version)
                        && oldColumn.mName.equals(c.mName)) {
                    return true;
                }
            }

            return false;
        }

        @Override
        protected String createStatement(int version) {
            return createStatement(version, "CREATE TABLE IF NOT EXISTS " + mName);
        }

        /**
         * Joins every element present at version with ", " inside parentheses, in declaration
         * order.
         */
        protected String createStatement(int version, String createPrefix) {
            StringBuilder sql = new StringBuilder();
            sql.append(createPrefix);
            sql.append(" (");

            boolean first = true;
            for (SchemaElement e : mElements) {
                if (e.existsForVersion(version)) {
                    if (first) {
                        first = false;
                    } else {
                        sql.append(", ");
                    }
                    sql.append(e.createStatement(version));
                }
            }

            sql.append(")");

            return sql.toString();
        }

        @Override
        public String dropStatement() {
            return "DROP TABLE IF EXISTS " + mName;
        }

        private void addColumn(int version, Column c, SQLiteDatabase db) {
            // Used only when the table is not rebuilt. Only the new column's definition is
            // appended.
            db.execSQL("ALTER TABLE " + mName + " ADD COLUMN "
                    + c.createStatement(version));
        }
    }

    /**
     * A full-text search table in the schema.
     */
    public static class FtsTable extends Table {

        FtsTable(String name, int versionAdded) {
            this(name, versionAdded, Schema.INVALID_VERSION);
        }

        FtsTable(String name, int versionAdded, int versionRemoved) {
            super(name, versionAdded, versionRemoved);
        }

        @Override
        protected String createStatement(int version) {
            return createStatement(version, "CREATE VIRTUAL TABLE IF NOT EXISTS " + mName + " USING FTS4");
        }

        @Override
        protected boolean supportsAddColumn() {
            return false;
        }

        public void addTokenizer(Tokenizer t) {
            super.mElements.add(t);

            // We've changed the list of elements and can no longer trust the
            // existing create statement.
            super.mCreateStatement = null;
        }
    }

    private static abstract class Function {
        public abstract boolean exec();
    }
}
