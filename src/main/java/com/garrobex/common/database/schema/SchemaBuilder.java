/*
 * Builds a Schema through chained calls: a root builder creates the schema; table and ftsTable add
 * a table and return a nested builder for its columns; trigger, view, index and upgradeAction add
 * elements and return the root builder. Every nested builder shares the same Schema and keeps the
 * root in mSchemaBuilder, so a chain can step back out to schema-level calls. Columns and
 * constraints are appended to the table in call order, and that is the order its CREATE statement
 * lists them in. build() hands over the finished schema.
 */
package com.garrobex.common.database.schema;

public class SchemaBuilder {
    /**
     * Cleared by build(); nested builders hold their own reference to the same Schema, which
     * build() leaves alone.
     */
    private Schema mSchema;
    /**
     * The root builder; schema-level methods return it so that a chain leaves any nested table
     * builder.
     */
    protected final SchemaBuilder mSchemaBuilder;

    public SchemaBuilder(int version) {
        this.mSchema = new Schema(version);
        this.mSchemaBuilder = this;
    }

    protected SchemaBuilder(Schema schema, SchemaBuilder schemaBuilder) {
        this.mSchema = schema;
        this.mSchemaBuilder = schemaBuilder;
    }

    /**
     * Returns the schema and nulls this builder's reference, so a second build() on the same
     * builder returns null.
     */
    public Schema build() {
        Schema result = mSchema;
        mSchema = null;
        return result;
    }

    /**
     * Adds constraints to one table; because it extends SchemaBuilder, schema-level calls such as
     * table or index can follow directly in the same chain.
     */
    public class TableBuilder extends SchemaBuilder {
        protected final Schema.Table mTable;

        protected TableBuilder(Schema schema, Schema.Table t, SchemaBuilder schemaBuilder) {
            super(schema, schemaBuilder);
            this.mTable = t;
        }

        public TableBuilder constraint(int addedVersion, int removedVersion, String name,
                String definition, boolean nameless) {
            this.mTable.addConstraint(new Schema.Constraint(name, definition, addedVersion,
                    removedVersion, nameless));
            return this;
        }

        public TableBuilder constraint(int addedVersion, int removedVersion, String name,
                String definition) {
            return constraint(addedVersion, removedVersion, name, definition, false);
        }

        public TableBuilder constraint(int addedVersion, String name, String definition) {
            return this.constraint(addedVersion, Schema.INVALID_VERSION, name, definition, false);
        }
        public TableBuilder constraint(int addedVersion, String name, String definition, boolean nameless) {
            return this.constraint(addedVersion, Schema.INVALID_VERSION, name, definition, nameless);
        }
    }

    public final class TableColumnBuilder extends TableBuilder {
        private TableColumnBuilder(Schema schema, Schema.Table t, SchemaBuilder schemaBuilder) {
            super(schema, t, schemaBuilder);
        }

        public TableColumnBuilder column(int addedVersion, int removedVersion, String name,
                String definition) {
            mTable.addColumn(new Schema.Column(name, definition, addedVersion, removedVersion));
            return this;
        }

        public TableColumnBuilder column(int addedVersion, String name, String definition) {
            return this.column(addedVersion, Schema.INVALID_VERSION, name, definition);
        }

        @Override
        public TableBuilder constraint(int addedVersion, int removedVersion, String name,
                String definition, boolean nameless) {
            super.constraint(addedVersion, removedVersion, name, definition, nameless);
            // Returning a plain TableBuilder drops the column methods, so a chain lists every
            // column before any constraint, as SQL expects column definitions ahead of table
            // constraints.
            return new TableBuilder(SchemaBuilder.this.mSchema, this.mTable, this.mSchemaBuilder);
        }
    }

    /**
     * Offers column and tokenizer methods but no constraints; tokenizer ends the table by
     * returning the root builder.
     */
    public final class FtsTableColumnBuilder extends SchemaBuilder {
        protected final Schema.FtsTable mTable;

        private FtsTableColumnBuilder(Schema schema, Schema.FtsTable t, SchemaBuilder schemaBuilder) {
            super(schema, schemaBuilder);
            this.mTable = t;
        }

        public FtsTableColumnBuilder column(int addedVersion, int removedVersion, String name,
                String definition) {
            mTable.addColumn(new Schema.Column(name, definition, addedVersion, removedVersion));
            return this;
        }

        public FtsTableColumnBuilder column(int addedVersion, String name, String definition) {
            return this.column(addedVersion, Schema.INVALID_VERSION, name, definition);
        }

        public SchemaBuilder tokenizer(int addedVersion, String definition) {
            return tokenizer(addedVersion, Schema.INVALID_VERSION, definition);
        }

        /**
         * Added after the columns already given, so the TOKENIZE= clause comes last inside the
         * CREATE VIRTUAL TABLE parentheses.
         */
        public SchemaBuilder tokenizer(int addedVersion, int removedVersion, String definition) {
            mTable.addTokenizer(new Schema.Tokenizer(definition, addedVersion, removedVersion));
            return mSchemaBuilder;
        }
    }

    public TableColumnBuilder table(int addedVersion, String name) {
        // INVALID_VERSION means the table is never removed; with addedVersion 2 it exists for
        // version 2 and every later one.
        return this.table(addedVersion, Schema.INVALID_VERSION, name);
    }

    public TableColumnBuilder table(int addedVersion, int removedVersion, String name) {
        Schema.Table t = new Schema.Table(name, addedVersion, removedVersion);
        // Schema.add inserts tables ahead of all triggers, views and indexes, so tables are
        // created first whatever order the builder calls come in.
        mSchema.add(t);
        return new TableColumnBuilder(mSchema, t, mSchemaBuilder);
    }

    public FtsTableColumnBuilder ftsTable(int addedVersion, String name) {
        return this.ftsTable(addedVersion, Schema.INVALID_VERSION, name);
    }

    public FtsTableColumnBuilder ftsTable(int addedVersion, int removedVersion, String name) {
        Schema.FtsTable t = new Schema.FtsTable(name, addedVersion, removedVersion);
        mSchema.add(t);
        return new FtsTableColumnBuilder(mSchema, t, mSchemaBuilder);
    }

    /**
     * Actions are keyed by the version being upgraded to; during an upgrade, an action at version
     * 5 forces separate schema steps to versions 4 and 5 instead of letting them be merged.
     */
    public SchemaBuilder upgradeAction(int upgradeVersion, UpgradeAction action) {
        mSchema.add(upgradeVersion, action);
        return mSchemaBuilder;
    }

    public SchemaBuilder trigger(int addedVersion, String name, String definition) {
        return this.trigger(addedVersion, Schema.INVALID_VERSION, name, definition);
    }

    public SchemaBuilder trigger(int addedVersion, int removedVersion, String name, String definition) {
        mSchema.add(new Schema.Trigger(name, definition, addedVersion, removedVersion));
        return mSchemaBuilder;
    }

    public SchemaBuilder view(int addedVersion, String name, String definition) {
        return this.view(addedVersion, Schema.INVALID_VERSION, name, definition);
    }

    public SchemaBuilder view(int addedVersion, int removedVersion, String name, String definition) {
        mSchema.add(new Schema.View(name, definition, addedVersion, removedVersion));
        return mSchemaBuilder;
    }

    public SchemaBuilder index(int addedVersion, String name, String definition) {
        return this.index(addedVersion, Schema.INVALID_VERSION, name, definition);
    }

    public SchemaBuilder index(int addedVersion, int removedVersion, String name, String definition) {
        mSchema.add(new Schema.Index(name, definition, addedVersion, removedVersion));
        return mSchemaBuilder;
    }
}
