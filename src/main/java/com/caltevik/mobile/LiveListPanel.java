/*
 * Builds a slide-in channel list over the player: a left panel with a category column and a
 * channel column, all made from code-created views. The Host supplies channels, categories, lock
 * state and the playing channel, and receives play, unlock, activity and close events. open()
 * counts channels per category, builds the views and renders both columns; channel rows are added
 * in pages of PAGE as the list scrolls. rows and rowNames map stream ids to built rows so repaint
 * can move the highlight without rebuilding, and close() drops those maps and fades the overlay
 * out.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class LiveListPanel {

    private static final int PAGE = 100;
    private static final int CYAN = 0xFF19BFD2;

    /**
     * channelBlocked hides a channel from both counts and list; a category is only shown once the
     * host runs the onUnlocked it was given.
     */
    interface Host {
        boolean channelBlocked(JSONObject ch);

        JSONArray channels();

        JSONArray categories();

        boolean categoryLocked(String categoryId);

        int playingId();

        String playingCategory();

        void play(JSONObject ch);

        void unlockCategory(String categoryId, Runnable onUnlocked);

        void touched();

        void closed();
    }

    private final Activity activity;
    private final FrameLayout parent;
    private final Host host;

    /**
     * These views exist only while open; root is set to null on close, and isOpen also requires
     * root to still have a parent.
     */
    private FrameLayout root;
    private LinearLayout categoryBar;
    private LinearLayout list;
    private ScrollView catScroll;
    private ScrollView scroll;
    private TextView moreFooter;
    private final HashMap<String, Integer> counts = new HashMap<>();

    /**
     * "" selects all categories.
     */
    private String category = "";
    private int limit = PAGE;
    /**
     * visible holds every channel of the current category in host order; appended is how many of
     * them already have rows.
     */
    private final ArrayList<JSONObject> visible = new ArrayList<>();
    private int appended;
    private final HashMap<Integer, LinearLayout> rows = new HashMap<>();
    private final HashMap<Integer, TextView> rowNames = new HashMap<>();
    /**
     * Stream id currently drawn highlighted, so repaint knows which row to reset.
     */
    private int highlighted;

    LiveListPanel(Activity activity, FrameLayout parent, Host host) {
        this.activity = activity;
        this.parent = parent;
        this.host = host;
    }

    boolean isOpen() {
        return root != null && root.getParent() != null;
    }

    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private GradientDrawable shape(int color, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    void open() {
        if (isOpen()) return;
        // Starts on the playing channel's category, or on all channels when the host returns null.
        category = host.playingCategory() == null ? "" : host.playingCategory();
        limit = PAGE;
        countAll();

        float density = activity.getResources().getDisplayMetrics().density;
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // Panel width is the smaller of 600 dp and 72 % of the screen. Example: a 1080 px screen
        // at density 2.625 gives min(1575, 777) = 777 px.
        int width = Math.min(Math.round(600 * density), (int) (screenWidth * 0.72f));

        root = new FrameLayout(activity);
        // The translucent full-screen root acts as a scrim: a tap outside the panel closes it,
        // while the clickable panel keeps its own taps from reaching the root.
        root.setBackgroundColor(0x33000000);
        root.setClickable(true);
        root.setOnClickListener(v -> close());

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setColor(0xB8121620);
        // Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the right edge is rounded.
        panelBg.setCornerRadii(new float[]{0, 0, dp(20), dp(20), dp(20), dp(20), 0, 0});
        panel.setBackground(panelBg);
        panel.setClickable(true);
        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT);
        root.addView(panel, panelLp);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(16), dp(10), dp(8), dp(2));
        TextView title = new TextView(activity);
        title.setText("Canales");
        title.setTextColor(Color.WHITE);
        title.setTextSize(17);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setShadowLayer(dp(2), 0, dp(1), 0xFF000000);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ControlIcon closeIcon = new ControlIcon(activity, "✕", "Cerrar lista").style(0);
        closeIcon.setOnClickListener(v -> close());
        header.addView(closeIcon, new LinearLayout.LayoutParams(dp(40), dp(40)));
        panel.addView(header);

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.HORIZONTAL);
        panel.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        catScroll = new ScrollView(activity);
        catScroll.setVerticalScrollBarEnabled(false);
        categoryBar = new LinearLayout(activity);
        categoryBar.setOrientation(LinearLayout.VERTICAL);
        categoryBar.setPadding(dp(10), dp(2), dp(6), dp(12));
        catScroll.addView(categoryBar);
        MarqueeList.attach(categoryBar);
        // Category column is 34 % of the panel clamped to 120–190 dp; with the 777 px panel above,
        // 264 px is below dp(120) = 315 px, so 315 px is used.
        int categoryWidth = Math.max(dp(120), Math.min(dp(190), (int) (width * 0.34f)));
        body.addView(catScroll, new LinearLayout.LayoutParams(categoryWidth, ViewGroup.LayoutParams.MATCH_PARENT));

        scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(6), dp(2), dp(10), dp(12));
        scroll.addView(list);
        MarqueeList.attach(list);
        // Every scroll counts as activity and checks whether the next page must be appended.
        scroll.setOnScrollChangeListener((view, sx, sy, ox, oy) -> {
            host.touched();
            maybeLoadMore();
        });
        body.addView(scroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        parent.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        renderCategories();
        renderList();
        panel.setTranslationX(-width);
        root.setAlpha(0f);
        panel.animate().translationX(0).setDuration(180).start();
        root.animate().alpha(1f).setDuration(180).start();
        host.touched();
    }

    void close() {
        if (!isOpen()) return;
        // root is cleared at once so isOpen turns false and a new open() builds fresh views even
        // while this one fades; the end action removes the old root only if it is still attached.
        FrameLayout removing = root;
        root = null;
        rows.clear();
        rowNames.clear();
        host.closed();
        removing.animate().alpha(0f).setDuration(140).withEndAction(() -> {
            if (removing.getParent() != null) parent.removeView(removing);
        }).start();
    }

    void repaint(int streamId) {
        if (!isOpen()) return;
        // paint skips ids with no built row, so a channel beyond the loaded pages gets no
        // highlight now; addRow paints it later from the playing id.
        paint(highlighted, false);
        paint(streamId, true);
        highlighted = streamId;
    }

    private void paint(int streamId, boolean on) {
        LinearLayout row = rows.get(streamId);
        TextView name = rowNames.get(streamId);
        if (row == null || name == null) return;
        GradientDrawable back = shape(on ? 0x4419BFD2 : 0x66252A39, 14);
        if (on) back.setStroke(Math.max(1, dp(1)), 0xAA19BFD2);
        row.setBackground(back);
        name.setTextColor(on ? CYAN : Color.WHITE);
    }

    /**
     * Blocked and null entries are skipped. The "" entry is written last, so it holds the total
     * and replaces any tally of channels that have no category id.
     */
    private void countAll() {
        counts.clear();
        JSONArray channels = host.channels();
        int total = 0;
        for (int i = 0; channels != null && i < channels.length(); i++) {
            JSONObject channel = channels.optJSONObject(i);
            if (channel == null || host.channelBlocked(channel)) continue;
            total++;
            String catId = channel.optString("category_id", "");
            Integer current = counts.get(catId);
            counts.put(catId, current == null ? 1 : current + 1);
        }
        counts.put("", total);
    }

    private LinearLayout categoryRow(String text, int count, boolean selected) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(10), dp(9), dp(8), dp(9));
        GradientDrawable back = shape(selected ? 0x4419BFD2 : 0x55252A39, 14);
        if (selected) back.setStroke(Math.max(1, dp(1)), 0xAA19BFD2);
        row.setBackground(back);

        TextView name = MarqueeList.label(new TextView(activity));
        name.setText(text);
        name.setTextSize(13);
        name.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        name.setTextColor(selected ? CYAN : Color.WHITE);
        name.setShadowLayer(dp(2), 0, dp(1), 0xFF000000);
        row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView badge = new TextView(activity);
        badge.setText(String.valueOf(count));
        badge.setTextSize(11);
        badge.setTextColor(0xFFB8C0CD);
        LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        badgeLp.leftMargin = dp(6);
        row.addView(badge, badgeLp);

        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.bottomMargin = dp(6);
        row.setLayoutParams(rowLp);
        return row;
    }

    private void renderCategories() {
        categoryBar.removeAllViews();
        LinearLayout all = categoryRow("Todos", counts.containsKey("") ? counts.get("") : 0, category.isEmpty());
        categoryBar.addView(all);
        LinearLayout selectedRow = category.isEmpty() ? all : null;
        all.setOnClickListener(v -> {
            host.touched();
            category = "";
            limit = PAGE;
            renderCategories();
            renderList();
        });

        JSONArray categories = host.categories();
        for (int i = 0; categories != null && i < categories.length(); i++) {
            JSONObject entry = categories.optJSONObject(i);
            if (entry == null) continue;
            String id = entry.optString("category_id", "");
            // Entries without a category id get no row.
            if (id.isEmpty()) continue;
            boolean locked = host.categoryLocked(id);
            Integer count = counts.get(id);
            LinearLayout row = categoryRow((locked ? "🔒 " : "") + entry.optString("category_name", "Categoría"), count == null ? 0 : count, id.equals(category));
            categoryBar.addView(row);
            if (id.equals(category)) selectedRow = row;
            // Only the host's onUnlocked callback changes the selection and re-renders, so if the
            // host never runs it the list stays as it was.
            row.setOnClickListener(v -> {
                host.touched();
                host.unlockCategory(id, () -> {
                    category = id;
                    limit = PAGE;
                    renderCategories();
                    renderList();
                });
            });
        }
        if (selectedRow != null && catScroll != null) {
            LinearLayout target = selectedRow;
            // Posted so it runs after layout, when getTop holds the row's real position; the
            // selected row ends up 40 dp below the top.
            catScroll.post(() -> catScroll.scrollTo(0, Math.max(0, target.getTop() - dp(40))));
        }
    }

    private void renderList() {
        list.removeAllViews();
        rows.clear();
        rowNames.clear();
        visible.clear();
        appended = 0;
        moreFooter = null;

        JSONArray channels = host.channels();
        int playingId = host.playingId();
        highlighted = playingId;
        for (int i = 0; channels != null && i < channels.length(); i++) {
            JSONObject channel = channels.optJSONObject(i);
            // Keeps channels of the selected category (all when category is "") that
            // channelBlocked allows, in host order.
            if (channel == null || !(category.isEmpty() || category.equals(channel.optString("category_id")))) continue;
            if (host.channelBlocked(channel)) continue;
            visible.add(channel);
        }
        // The empty message is added but appendPage still runs; with nothing visible it adds no
        // rows and no footer.
        if (visible.isEmpty()) {
            TextView empty = new TextView(activity);
            empty.setText("No hay canales en esta categoría.");
            empty.setTextColor(0xFF9DA7B8);
            empty.setTextSize(14);
            empty.setPadding(dp(8), dp(18), dp(8), 0);
            list.addView(empty);
        }
        appendPage(playingId);
        LinearLayout active = rows.get(playingId);
        if (active != null) {
            // Posted for the same layout reason, leaving 60 dp above the playing row; if that row
            // lies beyond the first page nothing scrolls.
            scroll.post(() -> scroll.scrollTo(0, Math.max(0, active.getTop() - dp(60))));
        }
    }

    private void appendPage(int playingId) {
        // The footer is taken out first so new rows go above it, then re-added with the new
        // remainder. Example: 250 channels give rows 0–99 with footer "(150)", then 100–199 with
        // "(50)", then 200–249 and no footer.
        if (moreFooter != null && moreFooter.getParent() == list) {
            list.removeView(moreFooter);
        }
        moreFooter = null;
        int end = Math.min(visible.size(), appended + PAGE);
        for (int i = appended; i < end; i++) {
            addRow(visible.get(i), playingId);
        }
        appended = end;
        if (appended < visible.size()) {
            int left = visible.size() - appended;
            TextView footer = new TextView(activity);
            footer.setText("Cargando más… (" + left + ")");
            footer.setGravity(Gravity.CENTER);
            footer.setTextColor(0xFF9DA7B8);
            footer.setTextSize(13);
            footer.setPadding(0, dp(14), 0, dp(14));
            list.addView(footer);
            moreFooter = footer;
        }
    }

    private void maybeLoadMore() {
        if (moreFooter == null || scroll == null || list == null) return;
        View content = scroll.getChildAt(0);
        if (content == null) return;
        // Pixels between the bottom of the content and the bottom of the visible area.
        int remaining = content.getBottom() - (scroll.getScrollY() + scroll.getHeight());
        if (remaining < dp(500)) {
            host.touched();
            appendPage(host.playingId());
            // Re-checks after the new rows are laid out, so a tall screen keeps appending until
            // the gap is at least 500 dp or the footer is gone.
            scroll.post(this::maybeLoadMore);
        }
    }

    private void addRow(JSONObject channel, int playingId) {
        // A missing stream_id reads as 0; rows sharing an id overwrite each other in the maps, so
        // only the last such row is repainted.
        int streamId = channel.optInt("stream_id");
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(8), dp(7), dp(10), dp(7));
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.bottomMargin = dp(6);
        list.addView(row, rowLp);

        ImageView logo = new ImageView(activity);
        logo.setBackground(shape(0xFF303542, 10));
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setPadding(dp(4), dp(4), dp(4), dp(4));
        row.addView(logo, new LinearLayout.LayoutParams(dp(42), dp(42)));
        String iconUrl = channel.optString("stream_icon", "");
        if (!iconUrl.isEmpty()) Artwork.load(activity, logo, iconUrl, 42);

        TextView name = MarqueeList.label(new TextView(activity));
        name.setText(channel.optString("name", "Canal"));
        name.setTextSize(14);
        name.setTextColor(Color.WHITE);
        name.setShadowLayer(dp(2), 0, dp(1), 0xFF000000);
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        nameLp.leftMargin = dp(10);
        row.addView(name, nameLp);

        rows.put(streamId, row);
        rowNames.put(streamId, name);
        paint(streamId, streamId == playingId);
        // Plays through the host and moves the highlight to this row at once.
        row.setOnClickListener(v -> {
            host.touched();
            host.play(channel);
            repaint(streamId);
        });
    }
}
