/*
 * Overlays a fast-scroll index on a RecyclerView: a rounded track of section letters along the
 * right edge and, while dragging, a centred bubble showing the current letter. Touching the track
 * scrolls the list to that section's position. The host forwards size changes to updateBounds,
 * drawing to draw and touches to handleTouch, and fills the section lists with updateSections.
 * updateBounds must run before draw or handleTouch use trackRect. Fades run on a Handler that
 * steps alpha and invalidates the RecyclerView.
 */
package jp.co.melvovo.android.localplayer.core.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.core.bean.IndexInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;

public class IndexScroller {
    private float density;
    private float scaledDensity;
    /**
     * Opacity multiplier from 0 to 1 for the track and the letters; the handler changes it during
     * fades.
     */
    float alpha;
    private Context context;
    private float actionBarSize = 0;
    private float bottomOffset = 0;
    private int viewWidth, viewHeight;
    int state = 0;
    private int selectedIndex = -1;
    private boolean dragging = false;
    private RectF trackRect;
    private float indexWidth, padding, bubblePadding;

    RecyclerView recyclerView = null;
    /**
     * Parallel lists: entry i of sectionPositions is where the list scrolls when title i is
     * picked, so both lists must always change together.
     */
    public List<String> sectionTitles = new ArrayList<>();
    public List<Integer> sectionPositions = new ArrayList<>();

    public IndexScroller(Context context, RecyclerView recyclerView) {
        this.context = context.getApplicationContext();
        this.density = context.getResources().getDisplayMetrics().density;
        this.scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        this.recyclerView = recyclerView;

        // テーマのある場合のActionBarのサイズを取得
        TypedValue tv = new TypedValue();
        // If the theme gives no action bar size, this stays 0 and the track starts right at the
        // top padding.
        if(context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)){
            actionBarSize = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }

        bottomOffset = context.getResources().getDimensionPixelSize(R.dimen.indexoffset);
        // At density 2 this gives a 40 px track, 20 px padding and 10 px bubble padding.
        indexWidth = 20 * density;
        padding = 10 * density;
        bubblePadding = 5 * density;
    }

    /**
     * 描画
     */
    public void draw(Canvas canvas) {
        // セクション番号の無いところは処理をしない
        if(state == 0 || sectionTitles == null || sectionTitles.size() <= 0){
            return;
        }
        // background
        Paint bgPaint = new Paint();
        bgPaint.setColor(0xff000000);
        bgPaint.setAlpha((int) (64 * alpha));
        bgPaint.setAntiAlias(true);
        canvas.drawRoundRect(trackRect, 5 * density, 5 * density, bgPaint);

        if (selectedIndex >= 0) {
            Paint bubblePaint = new Paint();
            bubblePaint.setColor(0xff000000);
            bubblePaint.setAlpha(96);
            bubblePaint.setAntiAlias(true);
            bubblePaint.setShadowLayer(3, 0, 0, Color.argb(64, 0, 0, 0));

            Paint textPaint = new Paint();
            textPaint.setColor(0xffffffff);
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(50 * scaledDensity);

            float textWidth = textPaint.measureText(sectionTitles.get(selectedIndex));
            float bubbleHeight = textPaint.descent() - textPaint.ascent() + 2 * bubblePadding;
            // The bubble is a square whose side is the text height plus both paddings, centred in
            // viewWidth by viewHeight; the letter is centred in it horizontally by (side -
            // textWidth) / 2.
            RectF bubbleRect = new RectF((viewWidth - bubbleHeight) / 2, (viewHeight - bubbleHeight) / 2,
                    (viewWidth - bubbleHeight) / 2 + bubbleHeight, (viewHeight - bubbleHeight) / 2 + bubbleHeight);
            canvas.drawRoundRect(bubbleRect, 5 * density, 5 * density, bubblePaint);
            canvas.drawText(sectionTitles.get(selectedIndex), bubbleRect.left + (bubbleHeight - textWidth) / 2 - 1,
                    bubbleRect.top + bubblePadding - textPaint.ascent() + 1, textPaint);
        }

        // font
        Paint textPaint = new Paint();
        textPaint.setColor(0xffffffff);
        textPaint.setAlpha((int)(alpha * 255));
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(12 * scaledDensity);

        // The inner track height is split evenly: an 840 px track with 20 px padding and 40 titles
        // gives 20 px per letter. Subtracting the negative ascent moves each letter down to its
        // baseline.
        float sectionHeight = (trackRect.height() - 2 * padding) / sectionTitles.size();
        float textPadding = (sectionHeight - (textPaint.descent() - textPaint.ascent())) / 2;
        for (int i = 0; i < sectionTitles.size(); i++) {
            float paddingLeft = (indexWidth - textPaint.measureText(sectionTitles.get(i))) / 2;
            canvas.drawText(sectionTitles.get(i), paddingLeft + trackRect.left,
                    trackRect.top + padding + i * sectionHeight + textPadding - textPaint.ascent(), textPaint);
        }
    }

    public boolean handleTouch(MotionEvent event) {
        // セクション情報がない場合は処理をさせない
        if(sectionTitles == null || sectionTitles.size() <= 0){
            return false;
        }
        boolean result = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press counts only when the index is visible and on the track; state 2 cancels
                // any pending fade, so the index stays opaque while dragging.
                if (state != 0 && isTouchInside(event.getX(), event.getY())) {
                    setState(2);
                    dragging = true;
                    selectedIndex = getSectionIndex(event.getY());
                    recyclerView.scrollToPosition(sectionPositions.get(selectedIndex));
                    result = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Once dragging has started, moves off the track are still consumed but do not
                // change the section.
                if (dragging) {
                    if (isTouchInside(event.getX(), event.getY())) {
                        selectedIndex = getSectionIndex(event.getY());
                        recyclerView.scrollToPosition(sectionPositions.get(selectedIndex));
                    }
                    result = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    selectedIndex = -1;
                }
                if (state == 2) {
                    setState(3);
                }
                break;
        }
        return result;
    }

    /**
     * The track sits padding in from the right edge and runs from below the action bar to above
     * the bottom offset: w 1080, padding 20 and width 40 give left 1020 and right 1060. viewHeight
     * drops the same two offsets and is used to centre the bubble.
     */
    public void updateBounds(int w, int h, int oldw, int oldh) {
        viewWidth = w;
        viewHeight = h - (int) actionBarSize - (int) bottomOffset;
        trackRect = new RectF(w - padding - indexWidth, padding + actionBarSize, w - padding, h - (padding + bottomOffset));
    }

    /**
     * インジケータを表示します
     */
    public void show() {
        // From hidden it fades in. During a fade-out it returns to full opacity and restarts the
        // delay. If it is fading in or already shown, it is left as is.
        if (state == 0) {
            setState(1);
        } else if (state == 3) {
            setState(3);
        }
    }

    /**
     * インジケータを非表示にします
     */
    public void hide() {
        // Only the shown state starts the delay; a fade-in in progress carries on.
        if (state == 2) {
            setState(3);
        }
    }

    public RectF getTrackRect() {
        return trackRect;
    }

    public boolean isShowing(){
        if(state == 0){
            return false;
        }
        return true;
    }

    // ハンドラなど-------------------
    // States: 0 hidden, 1 fading in, 2 shown, 3 waiting to fade out / fading out
    private void setState(int state) {
        if (state < 0 || state > 3) {
            return;
        }
        this.state = state;
        switch (this.state) {
            case 0:
                // Cancel any fades in progress
                handler.removeMessages(0);
                break;
            case 1:
                // Start to fade in
                alpha = 0;
                scheduleMessage(0);
                break;
            case 2:
                // Cancel any fades in progress
                handler.removeMessages(0);
                break;
            case 3:
                // Start the fade delay
                alpha = 1;
                scheduleMessage(3000);
                break;
        }
    }

    private boolean isTouchInside(float x, float y) {
        // Only the left edge and the vertical span are tested, so anything to the right of the
        // track, up to the view edge, also counts as inside.
        return x >= trackRect.left && y >= trackRect.top && y <= trackRect.top + trackRect.height();
    }

    private int getSectionIndex(float y) {
        int sectionIndex = 0;
        if(sectionTitles == null || sectionTitles.size() == 0){
            return sectionIndex;
        }
        // Touches in the top or bottom padding clamp to the first or last section. With a top of
        // 100, padding of 20 and 20 px per section, y = 165 gives (165 - 120) / 20 = 2.25, which
        // truncates to 2. Because y stays above the bottom padding, the quotient stays below the
        // section count.
        if (y < trackRect.top + padding)
            sectionIndex = 0;
        else if (y >= trackRect.top + trackRect.height() - padding)
            sectionIndex = sectionTitles.size() - 1;
        else
            sectionIndex = (int) ((y - trackRect.top - padding) / ((trackRect.height() - 2 * padding) / sectionTitles.size()));
        return sectionIndex;
    }

    /**
     * Created without a Looper, so it runs on the thread that constructed this object. When a
     * fade-in reaches state 2, the tick already scheduled moves it to 3. So show alone gives a
     * fade-in, a three-second hold and then a fade-out.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (state) {
                case 1:
                    // Each 10 ms tick closes 20% of the gap to 1 (0.2, 0.36, 0.488 and so on),
                    // passing 0.9 on the eleventh tick.
                    alpha += (1 - alpha) * 0.2;
                    if (alpha > 0.9) {
                        alpha = 1;
                        setState(2);
                    }
                    recyclerView.invalidate();
                    scheduleMessage(10);
                    break;
                case 2:
                    setState(3);
                    break;
                case 3:
                    // Alpha loses 20% per tick and drops below 0.1 on the eleventh tick. The tick
                    // still scheduled after state 0 matches no case, which ends the loop.
                    alpha -= alpha * 0.2;
                    if (alpha < 0.1) {
                        alpha = 0;
                        setState(0);
                    }
                    recyclerView.invalidate();
                    scheduleMessage(10);
                    break;
            }
        }

    };

    /**
     * モード別にインジケータ表示・非表示の遅延時間を調整しています。
     */
    private void scheduleMessage(long delay) {
        // Removing first keeps at most one tick pending, so a new schedule replaces the old delay.
        handler.removeMessages(0);
        handler.sendEmptyMessageAtTime(0, SystemClock.uptimeMillis() + delay);
    }

    /**
     * セクションタイトル変更
     */
    public void updateSections(SearchResult results) {
        sectionTitles.clear();
        sectionPositions.clear();

        final int maxSections;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            maxSections = 30;
        } else {
            maxSections = 40;
        }

        int index = 0;
        // index counts every extra, so a section's position is its item's index in results.extras,
        // not its index among the sections.
        for (int i = 0; i < results.extras.size(); i++) {
            RecyclerItem item = results.extras.get(i);
            if(item.getItem() instanceof IndexInfo) {
                String title = ((IndexInfo) item.getItem()).getTitle();
                // Only the first character of each title is kept; an empty title is added as
                // empty.
                if (title.length() > 0) {
                    sectionTitles.add(title.substring(0, 1));
                } else {
                    sectionTitles.add(title);
                }
                sectionPositions.add(index);
            }
            index++;
        }

        int count = sectionTitles.size();
        // With fewer than five sections the index is disabled, and draw and handleTouch then do
        // nothing.
        if(count < 5){
            // セクションタイトルの件数が少ない場合はインジケータを無効にします。
            sectionTitles.clear();
            sectionPositions.clear();
        } else if (count > maxSections) {
            // Keeps every sampleSize-th section: 70 sections with a limit of 40 give a sampleSize
            // of 2, which keeps indices 0, 2, ..., 68, 35 sections in all.
            int sampleSize = (int) Math.ceil((double) count / maxSections);
            if (sampleSize > 1) {
                // サンプルサイズが大きいとき・・・（サンプル分間引く）
                List<Integer> tmpList = new ArrayList<>();
                // インデックス情報を取り出す
                for (int p = 0; p < count; p++) {
                    if (p % sampleSize != 0) {
                        tmpList.add(p);
                    }
                }
                while(tmpList.size() > 0) {
                    // 降順で取り出し、間引き分は削除する
                    index  = tmpList.remove(tmpList.size() - 1);
                    sectionTitles.remove(index);
                    sectionPositions.remove(index);
                }
            }
        }
    }
}
