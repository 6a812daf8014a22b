package com.melvovio.app.utils;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aventri.hfsresearch8285.R;

public class ViewUtils {
    /** The app's text faces. */
    public static class Fonts {
        public static final Typeface regular = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        public static final Typeface bold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    }

    /** Hides the soft keyboard when a screen is left. */
    public static void reset(Activity activity) {
        if (activity == null || activity.getCurrentFocus() == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    /** Lets the group's children draw past its bounds (the discover panel's avatars). */
    public static void resetClipChildren(ViewGroup group) {
        if (group != null) group.setClipChildren(false);
    }

    public static boolean needsInflate(View rootView) {
        return rootView == null;
    }

    /** Tints the drawable resource; drawables loaded from it later share the tint. */
    public static android.graphics.drawable.Drawable tintDrawable(android.content.Context context, int drawableRes, int color) {
        android.graphics.drawable.Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /** Gives the text the app's typeface, keeping its style. */
    public static void applyTypeface(TextView textView) {
        Typeface current = textView.getTypeface();
        textView.setTypeface(Typeface.create(Typeface.SANS_SERIF, current == null ? Typeface.NORMAL : current.getStyle()));
    }

    /** Applies the app's typeface to every text below the view. */
    public static void applyTypefaces(View view) {
        if (view instanceof TextView) applyTypeface((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) applyTypefaces(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Readies a view that is about to show: its text, if any, gets the app's typeface. */
    public static void prepareShow(Activity activity, View view) {
        applyTypefaces(view);
    }

    /** Sets the text of the view with the id; its web addresses open as links. */
    public static void setTextById(int id, View root, String text) {
        TextView view = root.findViewById(id);
        view.setText(text);
        android.text.util.Linkify.addLinks(view, android.text.util.Linkify.WEB_URLS);
    }

    public static void resetStyle(TextView textView) {
        textView.setTypeface(Fonts.regular);
        textView.setVisibility(View.VISIBLE);
    }

    public static int dpToPx(int dp) {
        return DisplayUtils.dpToPx(dp, com.melvovio.app.TCApplication.getInstance());
    }

    /** A copy of the drawable in the colour. */
    public static android.graphics.drawable.Drawable getTintedDrawable(android.content.Context activity, int drawableRes, int color) {
        android.graphics.drawable.Drawable drawable = ContextCompat.getDrawable(activity, drawableRes).mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    public static android.graphics.drawable.Drawable getIcon(Activity activity, int drawableRes, int color) {
        return getTintedDrawable(activity, drawableRes, color);
    }

    public static void setVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static void setText(int id, String text, View root) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /**
     * Adds a row (name and value) to the root's R.id.container for each of the table's rows whose
     * column holds the id.
     */
    public static void addMetaFields(androidx.fragment.app.Fragment fragment, String table, String column, String id, View root, boolean clickable) {
        if (id != null) addFieldRows(root, database.Database.getRecords(table, column, id, null));
    }

    /** Adds a row (name and value) to the root's R.id.container for each of the fields. */
    public static void addFieldRows(View root, java.util.List<DataRecord> fields) {
        ViewGroup container = root.findViewById(com.aventri.hfsresearch8285.R.id.container);
        if (container == null) return;
        for (DataRecord field : fields) {
            container.addView(new com.melvovio.app.views.InfoCellBuilder(root.getContext(), com.aventri.hfsresearch8285.R.layout.cell_info_data_hint)
                    .setText(com.aventri.hfsresearch8285.R.id.text, field.getOrDefault("name", ""))
                    .setText(com.aventri.hfsresearch8285.R.id.hint, field.getOrDefault("value", "")).build(null));
        }
    }

    public static void styleText(TextView textView) {
        applyTypeface(textView);
    }

    public static void applyFont(TextView textView) {
        applyTypeface(textView);
    }

    public static void makeBold(TextView textView) {
        textView.setTypeface(Fonts.bold);
    }

    public static void applyStyle(ViewGroup root) {
        applyTypefaces(root);
    }

    public static void applyTheme(ViewGroup root) {
        applyTypefaces(root);
    }

    public static void setTextColor(int id, int color, View root) {
        ((TextView) root.findViewById(id)).setTextColor(color);
    }

    /** The button's text colour (the button is the view with the id). */
    public static void setButtonTextColor(int id, int color, TextView button) {
        if (button != null) button.setTextColor(color);
    }

    /** The text's colour, for a view that shows a count or label in the accent colour. */
    public static void setViewColor(int id, int color, View root) {
        setTextColor(id, color, root);
    }

    public static void setBackgroundColor(int id, int color, View root) {
        root.findViewById(id).setBackgroundColor(color);
    }

    public static void setBackgroundColorKey(int id, int color, View root) {
        setBackgroundColor(id, color, root);
    }

    /** Shows the text with its web addresses as links. */
    public static void linkify(TextView view, String text) {
        view.setText(text);
        android.text.util.Linkify.addLinks(view, android.text.util.Linkify.WEB_URLS);
    }

    public static void styleTextView(TextView textView) {
        applyTypeface(textView);
    }

    public static android.graphics.drawable.Drawable tintIcon(android.graphics.drawable.Drawable icon, int color) {
        if (icon == null) return null;
        android.graphics.drawable.Drawable tinted = icon.mutate();
        tinted.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return tinted;
    }

    /** A banner in the colour at the bottom of the screen, until hideMessage. */
    public static void showMessage(Activity activity, String message, int color) {
        if (activity == null) return;
        hideMessage(activity);
        TextView banner = new TextView(activity);
        banner.setTag("message");
        banner.setText(message);
        banner.setTextColor(android.graphics.Color.WHITE);
        banner.setBackgroundColor(color);
        banner.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(banner, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM));
    }

    public static void hideMessage(Activity activity) {
        if (activity == null) return;
        ViewGroup content = activity.findViewById(android.R.id.content);
        View banner = content.findViewWithTag("message");
        if (banner != null) content.removeView(banner);
    }

    /** Shows the fragment's image button (by id) with its icon and label, doing the action on a tap. */
    public static void addActionButton(androidx.fragment.app.Fragment fragment, int id, int icon, String label, View.OnClickListener action) {
        android.widget.ImageButton button = fragment.getView().findViewById(id);
        button.setImageResource(icon);
        button.setContentDescription(label);
        button.setOnClickListener(action);
        button.setVisibility(View.VISIBLE);
    }

    /** Applies the app's fonts to the screen again. */
    public static void refreshViews(Activity activity) {
        if (activity != null) applyTypefaces(activity.findViewById(android.R.id.content));
    }

    /** Adds a tappable row (label and icon) to the root's R.id.container and returns it. */
    public static View addActionCell(View root, String label, View.OnClickListener action, android.graphics.drawable.Drawable icon) {
        com.melvovio.app.views.Cell cell = new com.melvovio.app.views.Cell(root.getContext(), label, icon);
        cell.setOnClickListener(action);
        ((ViewGroup) root.findViewById(R.id.container)).addView(cell);
        return cell;
    }

    /** Adds a row of text to the root's R.id.container. */
    public static com.melvovio.app.views.Cell addInfoCell(View root, CharSequence text) {
        com.melvovio.app.views.Cell cell = new com.melvovio.app.views.Cell(root.getContext(), text.toString(), false);
        ((ViewGroup) root.findViewById(R.id.container)).addView(cell);
        return cell;
    }

    /** The background of a tappable row, darker while pressed. */
    public static android.graphics.drawable.Drawable defaultBackground() {
        android.graphics.drawable.StateListDrawable background = new android.graphics.drawable.StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new android.graphics.drawable.ColorDrawable(0xFFDDDDDD));
        background.addState(new int[0], new android.graphics.drawable.ColorDrawable(android.graphics.Color.WHITE));
        return background;
    }

    public static android.graphics.drawable.Drawable getTransparentBackground() {
        return new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT);
    }

    /** A short fade that acknowledges a tap on the view (none without a view). */
    public static void animateClick(View view) {
        if (view == null) return;
        view.setAlpha(0.5f);
        view.animate().alpha(1f).setDuration(200);
    }

    /** Shows the HTML with its links tappable. */
    public static void setHtmlText(TextView view, String html) {
        view.setText(android.text.Html.fromHtml(html));
        view.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
    }

    /** Adds a row, for a logged-in user, that puts the item in the conference bag or takes it out; the change is synced. */
    public static void addFavorites(final androidx.fragment.app.Fragment fragment, final String type, final String id, View root) {
        if (!session.UserSession.isLoggedIn(fragment.requireContext())) return;
        final com.melvovio.app.views.Cell row = (com.melvovio.app.views.Cell) addActionCell(root, favoriteLabel(type, id), null,
                getTintedDrawable(fragment.requireContext(), R.drawable.ic_star, localization.Translations.getColor("actionImageOverlayColor")));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataRecord kept = favorite(type, id);
                android.content.ContentValues values = new android.content.ContentValues();
                values.put("deleted", kept.get("id") != null ? "1" : "0");
                values.put("synced", "0");
                if (kept.get("id") != null) {
                    database.Database.update("personal", values, "id = ?", new String[]{kept.get("id")});
                } else {
                    values.put("id", java.util.UUID.randomUUID().toString());
                    values.put("eventid", EventSession.getInstance().getEventId());
                    values.put("registrantid", session.UserSession.getUserId(fragment.requireContext()));
                    values.put("type", "confbag");
                    values.put("table_value", type);
                    values.put("tableid", id);
                    database.Database.replace("personal", values);
                }
                ApiClient.sync(fragment.getActivity(), null);
                row.textView.setText(favoriteLabel(type, id));
            }
        });
    }

    private static DataRecord favorite(String type, String id) {
        return database.Database.firstRow("personal", "type = 'confbag' AND deleted = '0' AND table_value = ? AND tableid = ?", type, id);
    }

    private static String favoriteLabel(String type, String id) {
        return localization.Translations.get(favorite(type, id).get("id") != null ? "favorites_action_remove" : "favorites_action_add");
    }

    /** Adds a row for each of the event's social pages (facebook, instagram) that opens it. */
    public static void addSocialBar(final androidx.fragment.app.Fragment fragment, String type, String id, View root) {
        DataRecord social = database.Database.getFirst("social", "eventid", EventSession.getInstance().getEventId());
        String[][] pages = {{"facebookurl", "news_label_facebook"}, {"instagramurl", "news_label_instagram"}};
        for (String[] page : pages) {
            final String url = social.get(page[0]);
            if (StringUtils.isEmpty(url)) continue;
            addActionCell(root, localization.Translations.get(page[1]), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)));
                }
            }, null);
        }
    }
}
