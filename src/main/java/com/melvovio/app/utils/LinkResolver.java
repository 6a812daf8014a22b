package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;

import database.Database;

/**
 * Resolves app links of the form /launcherId:&lt;id&gt;[/detailId:&lt;id&gt;] to the module they name.
 */
public class LinkResolver {
    public static Navigator.LinkTarget resolve(Activity activity, String link) {
        String launcherId = null, detailId = null;
        for (String part : link.split("/")) {
            if (part.startsWith("launcherId:")) launcherId = part.substring("launcherId:".length());
            if (part.startsWith("detailId:")) detailId = part.substring("detailId:".length());
        }
        DataRecord launcher = Database.getFirst("launchers", "id", launcherId);
        if (launcher.get("id") == null) return null;

        Intent intent = new Intent();
        intent.putExtra("launcherid", launcherId);
        // A row below another launcher row belongs to the event shown.
        intent.putExtra("eventid", launcher.getOrDefault("eventid", EventSession.getInstance().getEventId()));
        intent.putExtra("moduletypeid", launcher.get("moduletypeid"));
        intent.putExtra("title", launcher.get("title"));
        if (launcher.get("mobileurl") != null) intent.putExtra("url", launcher.get("mobileurl"));
        if (detailId != null) intent.putExtra("id", detailId);
        // A places tile without an item shows the event's place.
        else if ("54".equals(launcher.get("moduletypeid"))) intent.putExtra("id", Database.getFirst("places", "eventid", launcher.get("eventid")).get("id"));
        if (launcher.get("groupid") != null) intent.putExtra("groupid", launcher.get("groupid"));
        String screen;
        if (Database.count("launchers", "parentid", launcherId) > 0) {
            // A launcher row with rows below it opens them as a list.
            intent.putExtra("type", "parentid");
            intent.putExtra("typeid", launcherId);
            screen = LauncherHelper.SUB_LAUNCHER;
        } else {
            screen = LauncherHelper.getScreen(launcher.get("moduletypeid"));
            // Check-in (93) counts the event's own check-ins.
            if ("93".equals(launcher.get("moduletypeid"))) intent.putExtra("parenttype", "event").putExtra("parentid", launcher.get("eventid"));
            if (LauncherHelper.CONFERENCE_BAG.equals(launcher.get("moduletypeid"))) intent.putExtra("mode", "confbag");
            if ("106".equals(launcher.get("moduletypeid"))) {
                // The rating module rates the event itself (an item without a person).
                intent.putExtra("KEY_TYPE", "2").putExtra("KEY_ID", EventSession.getInstance().getEventId()).putExtra("KEY_NAME", launcher.get("title"));
                for (String flag : new String[]{"KEY_ALLOW_RATING", "KEY_ALLOW_REVIEW", "KEY_SHOW_RATING", "KEY_SHOW_REVIEW", "KEY_SHOW_DETAIL"}) {
                    intent.putExtra(flag, true);
                }
            }
        }
        return new Navigator.LinkTarget(intent, screen, launcher.get("title"));
    }
}
