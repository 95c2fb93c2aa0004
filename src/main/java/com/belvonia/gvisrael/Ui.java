/*
 * Palette constants and static factories for building views in code, each set up for right-to-left
 * layout. Sizes are given in dp or sp and turned into pixels through dp(), so every factory needs
 * a Context. Small helpers (box, oval, lighten, lp) produce the backgrounds and layout params that
 * the larger factories (button, circle, dialKey, page) put together. Buttons use a
 * StateListDrawable whose pressed and focused entries come before the default one.
 */
package com.belvonia.gvisrael;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Палитра и фабрики вьюшек с RTL-раскладкой. */
final class Ui {
    static final int BG = 0xFF0E1216;      // фон
    static final int CARD = 0xFF1C242B;    // плитка
    static final int LINE = 0xFF37474F;    // обводка спокойная
    static final int YELLOW = 0xFFFFD600;  // акцент
    static final int ORANGE = 0xFFEF6C00;
    static final int GREEN = 0xFF2E7D32;
    static final int GREEN2 = 0xFF43A047;
    static final int BLUE = 0xFF1565C0;
    static final int CYAN = 0xFF4FC3F7;
    static final int CALLBTN = 0xFF2DBE60;
    static final int SMSBTN = 0xFF2A3942;
    static final int NAVBG = 0xFF14171B;
    static final int NAVSEL = 0xFF43A047;
    static final int NAVOFF = 0xFF8A97A0;
    static final int MUTE = 0xFFB0BEC5;    // приглушённый
    static final int WHITE = 0xFFFFFFFF;
    static final int KEYPRESS = 0x26FFFFFF;

    static final int SCREENBG = 0xFF0B0C0E;
    static final int GREY = 0xFF546E7A;

    private Ui() {}

    /** dp в px. */
    static int dp(Context c, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. Example: 10dp at density
        // 2.625 gives 26.25 + 0.5 = 26.75, which becomes 26px.
        return (int) (dp * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Обёртка в LRM-метки, чтобы Bidi не разрывал числа среди RTL-текста. */
    static String ltr(String s) {
        return "\u200e" + s + "\u200e";
    }

    /** Вертикальная колонка с RTL-направлением. */
    static LinearLayout col(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return l;
    }

    /** Строка. В RTL-раскладке стартом считается ПРАВЫЙ край —
     *  поэтому порядок в коде читается так, как на экране. */
    static LinearLayout rowH(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return l;
    }

    /** Страница в ScrollView. */
    static ScrollView page(Activity a, LinearLayout body) {
        // The ScrollView and its body both need RTL direction, because direction is set per view
        // here and not taken from a theme.
        ScrollView sv = new ScrollView(a);
        sv.setBackgroundColor(BG);
        // Fill-viewport stretches a short body to the full screen height, so the BG colour covers
        // the whole page.
        sv.setFillViewport(true);
        sv.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        int p = dp(a, 10);
        // The padding is set on the body the caller passed in, which changes that layout object.
        body.setPadding(p, p, p, p);
        // WRAP_CONTENT height lets the body grow taller than the screen and scroll.
        sv.addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return sv;
    }

    /** Текст с RTL-направлением и выравниванием по началу. */
    static TextView label(Context c, String s, float textSp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSp);
        t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextDirection(View.TEXT_DIRECTION_RTL);
        t.setGravity(Gravity.START);
        int p = dp(c, 3);
        t.setPadding(p, p, p, p);
        return t;
    }

    static GradientDrawable box(Context c, int fill, int strokeDp, int strokeColor) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(c, 10));
        // A strokeDp of 0 or less draws no outline, and strokeColor is then ignored.
        if (strokeDp > 0) g.setStroke(dp(c, strokeDp), strokeColor);
        return g;
    }

    /**
     * Кнопка-плитка; при нажатии или фокусе обводка жёлтая.
     * @param strokeColor обводка в обычном состоянии.
     */
    static TextView button(Context c, String label, float textSp, int fillColor, int strokeColor,
                           View.OnClickListener onClick) {
        TextView b = label(c, label, textSp, WHITE, true);
        b.setGravity(Gravity.CENTER);
        // StateListDrawable uses the first entry that matches, so the empty state set must come
        // last. If it came first it would match every state and the yellow outline would never
        // show.
        StateListDrawable sel = new StateListDrawable();
        // The pressed and focused outlines are 4dp wide, while the normal outline is 2dp.
        sel.addState(new int[]{android.R.attr.state_pressed}, box(c, fillColor, 4, YELLOW));
        sel.addState(new int[]{android.R.attr.state_focused}, box(c, fillColor, 4, YELLOW));
        sel.addState(new int[]{}, box(c, fillColor, 2, strokeColor));
        b.setBackground(sel);
        b.setFocusable(true);
        b.setClickable(true);
        int p = dp(c, 8);
        b.setPadding(p, dp(c, 12), p, dp(c, 12));
        b.setOnClickListener(onClick);
        return b;
    }

    /** Параметры лэйаута с отступами. */
    static LinearLayout.LayoutParams lp(Context c, int width, int height, float weight, int marginDp) {
        // Width and height are raw pixel counts or MATCH_PARENT/WRAP_CONTENT. Only the margin is
        // converted from dp, and the same margin is applied to all four sides.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width, height, weight);
        int m = dp(c, marginDp);
        p.setMargins(m, m, m, m);
        return p;
    }

    static LinearLayout.LayoutParams stacked(Context c, int topMarginDp) {
        // Full width and content height, with only a top margin, for stacking items vertically in
        // a column.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p.topMargin = dp(c, topMarginDp);
        return p;
    }

    /** Форма-круг. */
    static GradientDrawable oval(int fill) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(fill);
        return g;
    }

    /** Осветляет цвет на 26 по каждому каналу, альфа — непрозрачная. */
    private static int lighten(int c) {
        // Each channel is clamped at 255. Example: 0xFF1565C0 becomes r 21+26=47, g 101+26=127, b
        // 192+26=218. A channel of 240 stays at 255.
        int r = Math.min(255, ((c >> 16) & 255) + 26);
        int g = Math.min(255, ((c >> 8) & 255) + 26);
        int b = Math.min(255, (c & 255) + 26);
        // The input alpha is dropped, so the lightened colour is always fully opaque.
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** Круглая кнопка с текстом. */
    static TextView circle(Context c, String label, float textSp, int diameterDp, int fillColor,
                           int labelColor, View.OnClickListener onClick) {
        TextView f = new TextView(c);
        f.setText(label);
        f.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSp);
        f.setTextColor(labelColor);
        f.setTypeface(Typeface.DEFAULT_BOLD);
        f.setGravity(Gravity.CENTER);
        // Without font padding the glyph sits centred inside the circle instead of shifted by the
        // font's extra top and bottom space.
        f.setIncludeFontPadding(false);
        StateListDrawable sl = new StateListDrawable();
        sl.addState(new int[]{android.R.attr.state_pressed}, oval(lighten(fillColor)));
        sl.addState(new int[]{android.R.attr.state_focused}, oval(lighten(fillColor)));
        sl.addState(new int[]{}, oval(fillColor));
        f.setBackground(sl);
        f.setClickable(true);
        f.setFocusable(true);
        int d = dp(c, diameterDp);
        // The view gets fixed d×d LinearLayout params. A caller that passes its own params to
        // addView replaces this size and centring.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(d, d);
        lp.gravity = Gravity.CENTER;
        f.setLayoutParams(lp);
        f.setOnClickListener(onClick);
        return f;
    }

    /** Клавиша набора: крупная цифра и строка букв под ней (пустая, если букв нет). */
    static LinearLayout dialKey(Context c, String num, String letters, View.OnClickListener click,
                                View.OnLongClickListener longClick) {
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setClickable(true);
        col.setFocusable(true);
        StateListDrawable bg = new StateListDrawable();
        // The key uses the same pressed/focused/default order as button(). Pressed and focused
        // fill the oval with KEYPRESS.
        bg.addState(new int[]{android.R.attr.state_pressed}, oval(KEYPRESS));
        bg.addState(new int[]{android.R.attr.state_focused}, oval(KEYPRESS));
        // A transparent fill draws nothing behind an idle key.
        bg.addState(new int[]{}, oval(Color.TRANSPARENT));
        col.setBackground(bg);
        TextView n = new TextView(c);
        n.setText(num);
        n.setTextColor(WHITE);
        n.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        n.setTypeface(Typeface.DEFAULT_BOLD);
        n.setGravity(Gravity.CENTER);
        n.setIncludeFontPadding(false);
        // LTR direction keeps characters such as * and # from being mirrored or moved by the RTL
        // layout.
        n.setTextDirection(View.TEXT_DIRECTION_LTR);
        col.addView(n);
        TextView nl = new TextView(c);
        nl.setText(letters == null ? "" : letters);
        nl.setTextColor(MUTE);
        nl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        nl.setGravity(Gravity.CENTER);
        nl.setIncludeFontPadding(false);
        // минимальная высота строки букв, даже пустой
        nl.setMinHeight(dp(c, 12));
        nl.setTextDirection(View.TEXT_DIRECTION_LTR);
        col.addView(nl);
        col.setOnClickListener(click);
        // The long-click listener is optional. If it is null, none is set.
        if (longClick != null) col.setOnLongClickListener(longClick);
        return col;
    }
}
