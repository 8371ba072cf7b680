/*
 * Holds the saved window layout and session settings stored under the "View" provider name. A
 * single instance is built on the first get() call, and its constructor reads every key into final
 * fields through the Provider fetch helpers right after set(). String keys read with fetchNull may
 * come back null, and a missing Version falls back to Client.VERSION. save builds a new map from
 * its arguments and hands it to the Provider's save; the fields of the loaded instance are not
 * updated, so the getters keep returning the values read at startup.
 */
package com.midara.client;

import com.midara.shared.Provider;

import java.util.HashMap;
import java.util.Map;

public class ViewProvider extends Provider {

    private final boolean keepOnTop;
    private final boolean widgetShowing;
    private final boolean captorShowing;
    private final boolean maximised;

    private final int widgetX;
    private final int widgetY;
    private final int clientX;
    private final int clientY;
    private final int clientWidth;
    private final int clientHeight;
    private final int offsetX;
    private final int offsetY;
    private final int captorX;
    private final int captorY;
    private final int captorWidth;
    private final int captorHeight;

    private final int bankroll;
    private final int turnsToMiss;

    private final String casino;
    private final String table;

    private final String email;
    private final String version;

    /**
     * Created by the first get() call and reused after that.
     */
    private static ViewProvider instance;

    public boolean keepOnTop() {
        return keepOnTop;
    }

    public int clientX() {
        return clientX;
    }

    public int clientY() {
        return clientY;
    }

    public int clientWidth() {
        return clientWidth;
    }

    public int clientHeight() {
        return clientHeight;
    }

    public boolean maximised() {
        return maximised;
    }

    public boolean captorShowing() {
        return captorShowing;
    }

    public int captorX() {
        return captorX;
    }

    public int captorY() {
        return captorY;
    }

    public int captorWidth() {
        return captorWidth;
    }

    public int captorHeight() {
        return captorHeight;
    }

    public String casino() {
        return casino;
    }

    public String table() {
        return table;
    }

    public boolean widgetShowing() {
        return widgetShowing;
    }

    public int widgetX() {
        return widgetX;
    }

    public int widgetY() {
        return widgetY;
    }

    public int offsetX() {
        return offsetX;
    }

    public int offsetY() {
        return offsetY;
    }

    public String version() {
        return version;
    }

    public String email() {
        return email;
    }

    public int bankroll() {
        return bankroll;
    }

    public int turnsToMiss() {
        return turnsToMiss;
    }

    /**
     * Each argument is written under the same key the constructor reads back; Version is always
     * written as Client.VERSION, whatever was loaded.
     */
    public void save(boolean keepOnTop,
                     boolean widgetShowing, int widgetX, int widgetY,
                     int clientX, int clientY, int clientWidth, int clientHeight, boolean maximised,
                     int offsetX, int offsetY,
                     boolean captorShowing, int captorX, int captorY, int captorWidth, int captorHeight,
                     String casino, String table,
                     String email,
                     int bankroll,
                     int turnsToMiss) {
        // A new map on each call; null casino, table or email go in as null values, which HashMap
        // accepts.
        Map<String, String> out = new HashMap<>();
        out.put("KeepOnTop", Boolean.toString(keepOnTop));
        out.put("WidgetShowing", Boolean.toString(widgetShowing));
        out.put("WidgetX", Integer.toString(widgetX));
        out.put("WidgetY", Integer.toString(widgetY));
        out.put("ClientX", Integer.toString(clientX));
        out.put("ClientY", Integer.toString(clientY));
        out.put("OffsetX", Integer.toString(offsetX));
        out.put("OffsetY", Integer.toString(offsetY));
        out.put("ClientWidth", Integer.toString(clientWidth));
        out.put("ClientHeight", Integer.toString(clientHeight));
        out.put("Maximised", Boolean.toString(maximised));
        out.put("CaptorShowing", Boolean.toString(captorShowing));
        out.put("CaptorX", Integer.toString(captorX));
        out.put("CaptorY", Integer.toString(captorY));
        out.put("CaptorWidth", Integer.toString(captorWidth));
        out.put("CaptorHeight", Integer.toString(captorHeight));
        out.put("Casino", casino);
        out.put("Table", table);
        out.put("Email", email);
        out.put("Bankroll", Integer.toString(bankroll));
        out.put("TurnsToMiss", Integer.toString(turnsToMiss));
        out.put("Version", Client.VERSION);
        save(out);
    }

    private ViewProvider() {
        super("View", null);
        // Set before set() and the fetches run.
        suppressWarnings = true;
        set();
        keepOnTop = fetchBoolean("KeepOnTop");
        widgetShowing = fetchBoolean("WidgetShowing");
        captorShowing = fetchBoolean("CaptorShowing");
        maximised = fetchBoolean("Maximised");
        widgetX = fetchInt("WidgetX");
        widgetY = fetchInt("WidgetY");
        clientX = fetchInt("ClientX");
        clientY = fetchInt("ClientY");
        clientWidth = fetchInt("ClientWidth");
        clientHeight = fetchInt("ClientHeight");
        offsetX = fetchInt("OffsetX");
        offsetY = fetchInt("OffsetY");
        captorX = fetchInt("CaptorX");
        captorY = fetchInt("CaptorY");
        captorWidth = fetchInt("CaptorWidth");
        captorHeight = fetchInt("CaptorHeight");
        bankroll = fetchInt("Bankroll");
        turnsToMiss = fetchInt("TurnsToMiss");
        casino = fetchNull("Casino");
        table = fetchNull("Table");
        email = fetchNull("Email");
        String version = fetchNull("Version");
        // A missing saved version falls back to Client.VERSION, so version() never returns null.
        this.version = version == null ? Client.VERSION : version;
    }

    public static ViewProvider get() {
        // The check and assignment are unsynchronised, so the first call is expected from one
        // thread.
        if (instance == null) instance = new ViewProvider();
        return instance;
    }

}
