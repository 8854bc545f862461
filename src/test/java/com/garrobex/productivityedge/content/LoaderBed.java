package com.garrobex.productivityedge.content;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Process;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.garrobex.productivityedge.R;
import com.garrobex.productivityedge.Utilities;
import com.garrobex.productivityedge.service.EdgeService;

import org.robolectric.Robolectric;

import java.util.HashMap;

/**
 * What a panel's loader is given when it runs alone: the service, a panel root holding the
 * content view, the personal profile and its provider clients, acquired as the panels do.
 */
public final class LoaderBed {
    public final EdgeService service = Robolectric.buildService(EdgeService.class).get();
    public final ContentResolver resolver = service.getContentResolver();
    public final LayoutInflater inflater = LayoutInflater.from(service);
    public final FrameLayout root = new FrameLayout(service);
    public final Profile profile = new Profile(Process.myUserHandle(), 0, 0);
    public final HashMap<String, ContentProviderClient> clients = new HashMap<>();

    public LoaderBed() {
        FrameLayout holder = new FrameLayout(service);
        holder.setId(R.id.content_holder);
        root.addView(holder);
    }

    public LoaderBed client(String key, Uri uri) {
        clients.put(key, resolver.acquireUnstableContentProviderClient(Utilities.getProfileUri(uri, profile)));
        return this;
    }
}
