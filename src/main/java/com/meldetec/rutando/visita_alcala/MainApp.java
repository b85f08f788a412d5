/*
 * Sets up the app-wide managers once at process start, in an order where later steps read what
 * earlier steps prepared. Settings are loaded from the appData.plist asset, and their singleGuide
 * flag decides whether the project manager shows messages. The server_scale dimension is read
 * before ProjectManager.init receives it. The map loader's scale divisor comes from the bitmap
 * manager, so BitmapManager.init must run before that last step.
 */
package com.meldetec.rutando.visita_alcala;

import android.app.Application;
import android.content.Context;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.plist.SettingsManager;
import com.meldetec.rutando.help.AppSettings;
import com.meldetec.rutando.help.JGUtilManager.BitmapManager;
import com.meldetec.rutando.help.JGUtilManager.LogManager;
import com.meldetec.rutando.help.JGUtilManager.MemoryManager;
import com.meldetec.rutando.jg.map.MapLoader;
import com.meldetec.rutando.jg.project.ProjectManager;

public class MainApp extends Application {
    //====================================================================================================
// Main application initialization
    //----------------------------------------------------------------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();

        Context applicationContext = getApplicationContext();
        float mapScale;

        // Initializes the memory manager
        MemoryManager.init();
        // getDimension returns the resource already converted to pixels for the current display
        // metrics.
        mapScale = applicationContext.getResources().getDimension(R.dimen.server_scale);

        // Initializes the app settings
        AppSettings.initialize(3, applicationContext);
        SettingsManager.loadAsset(applicationContext, "appData.plist");
        // Defaults to false when the key is absent, which leaves project messages enabled below.
        AppSettings.singleGuide = SettingsManager.getInstance().getBoolean("singleGuide", false);

        // Initializes the database manager
        DatabaseManager.initialize(applicationContext);

        // Initializes the common log manager
        LogManager.init();

        // Logged only after LogManager.init has run.
        LogManager.logEvent(0);

        // Initializes the bitmap manager
        BitmapManager.init(applicationContext);

        // Initializes the text manager
        JGTextManager.init(applicationContext, R.string.class);

        // Initializes the project manager
        ProjectManager.init(mapScale);
        ProjectManager.getInstance().setMessagesEnabled(!AppSettings.singleGuide);
        // The manager is started before its request queue is started with the application context.
        ProjectManager.getInstance().start();
        ProjectManager.getInstance().getRequestQueue().start(applicationContext);

        // Configures the map loader
        MapLoader.baseScale = getApplicationContext().getResources().getDimension(R.dimen.map_scale);
        // Relies on BitmapManager.init having run earlier in this method.
        MapLoader.scaleDivisor = BitmapManager.getInstance().getDensity();
    }
}
