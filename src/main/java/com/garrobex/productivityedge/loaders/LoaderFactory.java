/*
 * Builds the background loaders that fetch each kind of edge content. There is one method per
 * content type (calendar, contacts, messages, tasks, widgets), and each returns an AsyncTask that
 * produces a List of Data. The caller passes in the content, the EdgeService, the Profile to
 * query, the adapter that receives results and the refresh flag. The factory adds only the Context
 * it was built with, and only the contacts loader receives it. All loaders except the widgets
 * loader also take the map of ContentProviderClient objects keyed by String.
 */
package com.garrobex.productivityedge.loaders;

import android.content.ContentProviderClient;
import android.content.Context;
import android.os.AsyncTask;

import com.garrobex.productivityedge.content.Data;
import com.garrobex.productivityedge.content.Profile;
import com.garrobex.productivityedge.content.SettableAdapter;
import com.garrobex.productivityedge.content.calendar.CalendarContent;
import com.garrobex.productivityedge.content.calendar.CalendarLoader;
import com.garrobex.productivityedge.content.contacts.ContactsContent;
import com.garrobex.productivityedge.content.contacts.ContactsLoader;
import com.garrobex.productivityedge.content.message.MessageContent;
import com.garrobex.productivityedge.content.message.MessageLoader;
import com.garrobex.productivityedge.content.task.TaskContent;
import com.garrobex.productivityedge.content.task.TaskLoader;
import com.garrobex.productivityedge.content.widgets.WidgetsContent;
import com.garrobex.productivityedge.content.widgets.WidgetsLoader;
import com.garrobex.productivityedge.service.EdgeService;

import java.util.HashMap;
import java.util.List;

public class LoaderFactory {

    /**
     * Held for the factory's lifetime and passed only to ContactsLoader; the other loaders are
     * built without it.
     */
    private Context mContext;

    public LoaderFactory(Context context){
        mContext = context;
    }

    /**
     * Builds a new CalendarLoader on every call. An AsyncTask can be executed only once, so each
     * load needs a fresh call here.
     */
    public AsyncTask<Void, Void, List<Data>> getCalendarLoader(CalendarContent content, EdgeService service,
                                                               Profile queryProfile, HashMap<String, ContentProviderClient> contentProviderClientMap,
                                                               SettableAdapter adapter, boolean refreshAfterLoad) {
        return new CalendarLoader(content, service, queryProfile, contentProviderClientMap, adapter, refreshAfterLoad);
    }

    /**
     * Same shape as the other getters, but ContactsLoader also gets the stored Context, placed
     * third after the service.
     */
    public AsyncTask<Void, Void, List<Data>> getContactsLoader(ContactsContent content, EdgeService service,
                                                               Profile queryProfile, HashMap<String, ContentProviderClient> contentProviderClientMap,
                                                               SettableAdapter adapter, boolean refreshAfterLoad){
        return new ContactsLoader(content, service, mContext, queryProfile, contentProviderClientMap, adapter, refreshAfterLoad);
    }

    public AsyncTask<Void, Void, List<Data>> getMessageLoader(MessageContent content, EdgeService service,
                                                              Profile queryProfile, HashMap<String, ContentProviderClient> contentProviderClientMap,
                                                              SettableAdapter adapter, boolean refreshAfterLoad){
        return new MessageLoader(content, service, queryProfile, contentProviderClientMap, adapter, refreshAfterLoad);
    }

    public AsyncTask<Void, Void, List<Data>> getTaskLoader(TaskContent content, EdgeService service,
                                                           Profile queryProfile, HashMap<String, ContentProviderClient> contentProviderClientMap,
                                                           SettableAdapter adapter, boolean refreshAfterLoad){
        return new TaskLoader(content, service, queryProfile, contentProviderClientMap, adapter, refreshAfterLoad);
    }

    /**
     * Unlike the other getters, this one takes no ContentProviderClient map, so the widgets loader
     * gets no provider clients.
     */
    public AsyncTask<Void, Void, List<Data>> getWidgetsLoader(WidgetsContent content, EdgeService service,
                                                              Profile queryProfile, SettableAdapter adapter,
                                                              boolean refreshAfterLoad){
        return new WidgetsLoader(content, service, queryProfile, adapter, refreshAfterLoad);
    }

}
