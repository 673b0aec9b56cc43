/*
 * Loads one image, lets the user change beauty, colour, filter, rotation and mirror settings held
 * in a shared Tune, and returns the path of a saved PNG. Slider, chip and button handlers on the
 * main thread write into tune and call scheduleRender, which debounces through the main-thread
 * handler and queues renderNow on a single worker thread. renderNow takes a snapshot of tune,
 * redoes only the stages whose inputs changed, and posts the new preview back. Face detection runs
 * on the same worker after the first paint and again after a join, and its result decides whether
 * the thin and eye sliders are usable.
 */
package com.dalvivex.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 照片编辑页：磨皮/美白/瘦脸/大眼/亮度/对比/饱和/色温/滤镜/旋转/镜像/左右·上下拼图。
 * <p>
 *  - 图像按最长边 1024 读进内存（{@link PhotoLab#decode}），预览和最终合成都基于它；
 *  - 几何（瘦脸/大眼）、肤质（磨皮/美白）、调色三段各自缓存中间图，只有对应参数变化时才重算；
 *  - 用单线程执行器串行渲染，调整时延迟提交，尚未提交的上一次渲染请求会被取消；
 *  - 完成时把当前参数作用到 base 上出最终图，写到缓存目录、把绝对路径交回调用方。
 * <p>
 * 入参（Intent extras）：
 *  - {@link #EXTRA_PATH}（String）：待编辑图的文件路径；
 *  - {@link #EXTRA_URI}（String，Uri 字符串）：待编辑图的内容 uri，仅在 EXTRA_PATH 为空时使用；
 * 出参（RESULT_OK 时）：
 *  - {@link #EXTRA_OUT_PATH}（String）：保存好的缓存目录里的新 PNG 绝对路径。
 * 出参（取消 / 保存失败）：RESULT_CANCELED，不带数据。
 */
public class PhotoEditActivity extends AppCompatActivity {

    public static final String EXTRA_PATH = "pe_path";
    public static final String EXTRA_URI = "pe_uri";
    public static final String EXTRA_OUT_PATH = "pe_out_path";

    /**
     * Matched in onActivityResult, so only the join picker's result starts a join.
     */
    private static final int REQ_JOIN_PICK = 2001;

    /* ===== 状态 ===== */
    private Bitmap base;                 // 解码后的图（拼图会替换），所有编辑都在它上做
    private List<PhotoLab.Face> faces;   // 检测到的人脸；null=加载中，空=没识别到
    private Bitmap geoBmp;               // 最近一次的几何（瘦脸/大眼）中间图，仅 geo 参数变化时重算
    private Bitmap skinBmp;              // 最近一次的肤质（磨皮/美白）中间图，仅 skin 参数变化时重算
    private Bitmap shownBmp;             // 当前这帧的最终预览图
    /**
     * Written only on the main thread by the controls; renderNow reads it through a copy, while
     * saveAndFinish reads it directly.
     */
    private final PhotoLab.Tune tune = PhotoLab.defaultTune();
    /**
     * Snapshot from the last finished render, which the change checks compare against; the caches
     * start null, so the first render runs every stage even with default settings.
     */
    private PhotoLab.Tune lastTune = PhotoLab.defaultTune();

    /* ===== 视图 ===== */
    private ImageView iv;
    private TextView busy;
    private View panelBeauty, panelAdjust, panelFilter, panelFrame;
    private SeekBar sbSmooth, sbWhiten, sbThin, sbEye;
    private SeekBar sbBright, sbContrast, sbSaturate, sbWarmth;
    private LinearLayout filterBox;

    /* ===== 调度 =====
     * 单线程串行渲染；pending[0] 持有最后一次提交到 ui 的 Runnable，新请求会先把还没执行的那个取消掉。
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A one-slot array so the lambdas in scheduleRender can swap the last posted runnable; every
     * caller of scheduleRender runs on the main thread.
     */
    private final Runnable[] pending = new Runnable[1];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_edit);
        I18n.applyToActivity(this);

        iv = findViewById(R.id.peImage);
        busy = findViewById(R.id.peBusy);
        panelBeauty = findViewById(R.id.pePanelBeauty);
        panelAdjust = findViewById(R.id.pePanelAdjust);
        panelFilter = findViewById(R.id.pePanelFilter);
        panelFrame = findViewById(R.id.pePanelFrame);
        filterBox = findViewById(R.id.peFilterBox);

        String path = getIntent().getStringExtra(EXTRA_PATH);
        String uri = getIntent().getStringExtra(EXTRA_URI);
        // A missing or empty uri string is passed as null, so decode gets both sources together
        // with the working size limit.
        base = PhotoLab.decode(this, uri != null && !uri.isEmpty() ? Uri.parse(uri) : null,
                path, PhotoLab.WORK_MAX_SIDE);
        // With no decoded image nothing can be edited, so the activity closes without calling
        // setResult, which the caller receives as RESULT_CANCELED.
        if (base == null) { finish(); return; }
        // 先把图画出来，人脸检测放到后台；结果回来再重建美颜行
        iv.setImageBitmap(base);
        // Detection is queued on the single worker before any render, so every later render runs
        // after it; until the post lands, faces stays null.
        work.execute(() -> {
            List<PhotoLab.Face> detected = PhotoLab.detectFaces(base);
            ui.post(() -> {
                faces = detected;
                buildBeautyRows(detected != null && !detected.isEmpty());
                // Does nothing once chips exist, because buildFilterChips returns while filterBox
                // has children.
                buildFilterChips();
            });
        });

        wireTabs();
        buildAdjustRows();
        buildBeautyRows(false);   // 人脸结果回来前先禁用瘦脸/大眼
        buildFilterChips();
        wireFrameButtons();
        wireCompare();

        findViewById(R.id.peBtnBack).setOnClickListener(v -> { setResult(RESULT_CANCELED); finish(); });
        findViewById(R.id.peBtnDone).setOnClickListener(v -> saveAndFinish());
    }

    /* =====================  Tab 切换  ===================== */

    private void wireTabs() {
        // Tabs and panels are paired by index, so the two arrays must stay in the same order.
        final TextView[] tabs = {
                findViewById(R.id.peTabBeauty), findViewById(R.id.peTabAdjust),
                findViewById(R.id.peTabFilter), findViewById(R.id.peTabFrame) };
        final View[] panels = { panelBeauty, panelAdjust, panelFilter, panelFrame };
        for (int i = 0; i < tabs.length; i++) {
            final int idx = i;
            tabs[i].setOnClickListener(v -> {
                for (int j = 0; j < tabs.length; j++) {
                    boolean on = j == idx;
                    panels[j].setVisibility(on ? View.VISIBLE : View.GONE);
                    tabs[j].setTextColor(getColor(on ? R.color.acc : R.color.txt2));
                    tabs[j].setTypeface(null, on ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
                }
            });
        }
    }

    /* =====================  带权数值行  ===================== */

    /** 往面板里加一行 [标签][拖动条][数值]，返回 SeekBar 方便后续启禁用/回填。 */
    private SeekBar addRow(LinearLayout parent, String name, boolean halfRange, int val,
                           SeekBar.OnSeekBarChangeListener listener) {
        View row = LayoutInflater.from(this).inflate(R.layout.row_photo_slider, parent, false);
        TextView label = row.findViewById(R.id.rowLabel);
        SeekBar sb = row.findViewById(R.id.rowSeek);
        TextView num = row.findViewById(R.id.rowValue);
        label.setText(name);
        // 半幅是 ±100 这种区间（亮度/对比等），整幅是 0~100（美白/瘦脸等）
        int offset = halfRange ? 100 : 0;
        sb.setMax(halfRange ? 200 : 100);
        // Example: a half-range brightness row at -30 sets progress 70 on a 0..200 bar and shows
        // -30.
        sb.setProgress(val + offset);
        num.setText(String.valueOf(val));
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                // The forwarded value is the shown one, so tune fields hold -100..100 or 0..100
                // and never the raw progress.
                int shown = halfRange ? p - offset : p;
                num.setText(String.valueOf(shown));
                // Only drags by the user write to tune and schedule a render; a programmatic
                // setProgress from reset or a rebuild only refreshes the number text.
                if (fromUser) { listener.onProgressChanged(s, shown, true); scheduleRender(false); }
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            // The listeners built by seekListener do nothing on stop, so letting go of the thumb
            // just schedules another debounced render, which replaces any request still waiting.
            @Override public void onStopTrackingTouch(SeekBar s) { listener.onStopTrackingTouch(s); scheduleRender(false); }
        });
        parent.addView(row);
        return sb;
    }

    /* =====================  美颜 tab  ===================== */

    /**
     * 重建磨皮 / 美白 / 瘦脸 / 大眼四行。瘦脸 / 大眼在没检测到人脸时视为不可用：值归零、拖动条锁死、显示提示。
     */
    private void buildBeautyRows(boolean hasFace) {
        LinearLayout box = findViewById(R.id.pePanelBeauty);
        // 去掉上次的数值行（保留第一个子视图）
        box.removeViews(1, Math.max(0, box.getChildCount() - 1));

        // Rows are rebuilt from the current tune values, so settings made before detection
        // finished survive the rebuild.
        sbSmooth = addRow(box, I18n.t("磨皮"), false, tune.smooth, seekListener(v -> tune.smooth = v));
        sbWhiten = addRow(box, I18n.t("美白"), false, tune.whiten, seekListener(v -> tune.whiten = v));
        sbThin = addRow(box, I18n.t("瘦脸"), false, tune.thin, seekListener(v -> tune.thin = v));
        sbEye = addRow(box, I18n.t("大眼"), false, tune.eye, seekListener(v -> tune.eye = v));

        TextView faceHint = findViewById(R.id.peFaceHint);
        if (faceHint != null) faceHint.setVisibility(hasFace ? View.GONE : View.VISIBLE);
        setEnabled(sbThin, hasFace);
        setEnabled(sbEye, hasFace);
        // With no face, thin and eye are forced to zero so applyGeo gets no leftover value; these
        // setProgress calls are not from the user, so no render is scheduled.
        if (!hasFace) { tune.thin = 0; tune.eye = 0; if (sbThin != null) sbThin.setProgress(0); if (sbEye != null) sbEye.setProgress(0); }
    }

    private void buildAdjustRows() {
        // These rows are never removed, so this must run only once, as onCreate does.
        LinearLayout box = findViewById(R.id.pePanelAdjust);
        sbBright = addRow(box, I18n.t("亮度"), true, tune.bright, seekListener(v -> tune.bright = v));
        sbContrast = addRow(box, I18n.t("对比度"), true, tune.contrast, seekListener(v -> tune.contrast = v));
        sbSaturate = addRow(box, I18n.t("饱和度"), true, tune.saturate, seekListener(v -> tune.saturate = v));
        sbWarmth = addRow(box, I18n.t("色温"), true, tune.warmth, seekListener(v -> tune.warmth = v));
    }

    /** 启用或禁用控件，禁用时变灰。 */
    private void setEnabled(SeekBar sb, boolean on) {
        if (sb == null) return;
        // A disabled bar is drawn at 40% opacity.
        sb.setEnabled(on); sb.setAlpha(on ? 1f : 0.4f);
    }
    private void setEnabled(View v, boolean on) {
        if (v == null) return;
        v.setEnabled(on); v.setAlpha(on ? 1f : 0.4f);
    }

    private interface IntSink { void set(int v); }
    /**
     * Adapts a one-int setter to the listener that addRow forwards to; addRow has already turned
     * the progress into the shown value.
     */
    private SeekBar.OnSeekBarChangeListener seekListener(IntSink sink) {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int v, boolean fromUser) { sink.set(v); }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        };
    }

    /* =====================  滤镜 chips  ===================== */

    private void buildFilterChips() {
        if (filterBox == null) return;
        // Returns while chips exist, so any caller that wants the highlight refreshed clears
        // filterBox first.
        if (filterBox.getChildCount() > 0) return;   // 已建过
        for (int i = 0; i < PhotoLab.FILTER_NAMES.length; i++) {
            TextView chip = new TextView(this);
            chip.setText(I18n.t(PhotoLab.FILTER_NAMES[i]));
            chip.setTextSize(13.5f);
            chip.setGravity(Gravity.CENTER);
            // The rounded density serves as one dp; for example, density 2.75 gives 3 pixels, so
            // the padding becomes 42 by 24 pixels and the corner radius 27.
            int dp = (int) (getResources().getDisplayMetrics().density + 0.5f);
            int padH = dp * 14;
            int pad = dp * 8;
            chip.setPadding(padH, pad, padH, pad);
            // The chip for the selected filter gets the accent fill and white text; the others get
            // a soft fill and a one-dp outline.
            chip.setTextColor(getColor(i == tune.filter ? R.color.white : R.color.txt));
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp * 9);
            bg.setColor(getColor(i == tune.filter ? R.color.acc : R.color.bg_soft));
            if (i != tune.filter) bg.setStroke(dp, getColor(R.color.line));
            chip.setBackground(bg);
            final int idx = i;
            chip.setOnClickListener(v -> {
                tune.filter = idx;
                // 清空后重建，刷新 chip 高亮
                filterBox.removeAllViews();
                buildFilterChips();
                scheduleRender(false);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The first chip has no leading margin; later chips are spaced by the vertical padding
            // amount.
            lp.setMarginStart(i == 0 ? 0 : pad);
            filterBox.addView(chip, lp);
        }
    }

    /* =====================  边框 / 旋转 / 镜像 / 拼图  ===================== */

    private void wireFrameButtons() {
        // The pick returns asynchronously; the chosen image arrives in onActivityResult under
        // REQ_JOIN_PICK.
        findViewById(R.id.peBtnJoin).setOnClickListener(v -> {
            try {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*"); pick.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(Intent.createChooser(pick, I18n.t("挑第二张图")), REQ_JOIN_PICK);
            } catch (Throwable t) { CrashGuard.note("PhotoEditActivity.joinPick", t); toast(I18n.t("打不开相册")); }
        });
        // 旋转
        findViewById(R.id.peBtnRotL).setOnClickListener(v -> {
            // Adding 3 mod 4 turns left without going negative; for example, 0 becomes 3.
            tune.quarterTurns = (tune.quarterTurns + 3) % 4; scheduleRender(false);
        });
        findViewById(R.id.peBtnRotR).setOnClickListener(v -> {
            tune.quarterTurns = (tune.quarterTurns + 1) % 4; scheduleRender(false);
        });
        // 镜像
        findViewById(R.id.peBtnMirror).setOnClickListener(v -> {
            tune.mirror = !tune.mirror; scheduleRender(false);
        });
        // 重置
        findViewById(R.id.peBtnReset).setOnClickListener(v -> {
            // Every field comes from a fresh default Tune except quarterTurns and mirror, which
            // are set to 0 and false directly.
            PhotoLab.Tune d = PhotoLab.defaultTune();
            tune.smooth = d.smooth; tune.whiten = d.whiten; tune.thin = d.thin; tune.eye = d.eye;
            tune.bright = d.bright; tune.contrast = d.contrast; tune.saturate = d.saturate; tune.warmth = d.warmth;
            tune.filter = d.filter; tune.quarterTurns = 0; tune.mirror = false;
            // Bars are moved after tune is set; these calls are not from the user, so they only
            // update the number text and never write back into tune.
            resetSeek(sbSmooth, tune.smooth, false); resetSeek(sbWhiten, tune.whiten, false);
            resetSeek(sbThin, tune.thin, false); resetSeek(sbEye, tune.eye, false);
            resetSeek(sbBright, tune.bright, true); resetSeek(sbContrast, tune.contrast, true);
            resetSeek(sbSaturate, tune.saturate, true); resetSeek(sbWarmth, tune.warmth, true);
            // Clearing filterBox is what lets buildFilterChips rebuild the chips with the default
            // filter highlighted.
            if (filterBox != null) filterBox.removeAllViews();
            buildFilterChips();
            scheduleRender(false);
        });
    }

    private void resetSeek(SeekBar sb, int val, boolean half) {
        // The half flag must match the row's range; for example, brightness 0 on a half-range row
        // becomes progress 100.
        if (sb == null) return; sb.setProgress(half ? val + 100 : val);
    }

    /* =====================  对比  ===================== */

    /** 按住整图显示原图，松开回到结果。 */
    private void wireCompare() {
        // Every action returns true, which keeps the move and up events coming after the down; if
        // no render has finished yet, release shows base again.
        iv.setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: iv.setImageBitmap(base); return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: iv.setImageBitmap(shownBmp != null ? shownBmp : base); return true;
                default: return true;
            }
        });
    }

    /* =====================  渲染调度  =====================
     * 几何结果（geoBmp）和肤质结果（skinBmp）分开缓存，按上一次渲染时的 tune 与本次对比，只重算变了的那段：
     * geo 参数变了或没缓存时跑 applyGeo，之后必跑 applySkin；skin 参数变了或没缓存时跑 applySkin，
     * 之后必跑 applyColor。pending[0] 保留最后一次请求，前面还没执行的被 removeCallbacks 取消。
     */

    private void scheduleRender(boolean now) {
        // Removing a runnable cancels it only if it has not fired yet; a renderNow already handed
        // to the worker still runs.
        if (pending[0] != null) ui.removeCallbacks(pending[0]);
        // The runnable only hands renderNow to the worker, so the wait happens on the main thread
        // and the rendering stays serialized.
        pending[0] = () -> work.execute(this::renderNow);
        // With now set, the post has no delay, which is used after a join; otherwise the render
        // starts 140 ms after the last request.
        if (now) ui.post(pending[0]);
        else ui.postDelayed(pending[0], 140);   // 滑动时节流
    }

    /** 在 worker 线程跑：必要时重算几何/肤质中间图 → 调色 → UI 上刷。 */
    private void renderNow() {
        try {
            // Reading base once keeps this pass on one bitmap even if a join replaces the field
            // meanwhile; the old bitmap is recycled by a task queued behind this one.
            Bitmap src = base;
            if (src == null || isFinishing()) return;
            // 拖动条在主线程改 tune：这里取一份快照，本次渲染和 lastTune 都用它
            final PhotoLab.Tune t = tune.copy();
            boolean geoDirty = t.geoChanged(lastTune);
            boolean skinDirty = t.skinChanged(lastTune);
            boolean colorDirty = t.colorChanged(lastTune);
            // 被换下的旧图等预览换上新图后再回收（见 recycleIfNot）
            final Bitmap oldGeo = geoBmp, oldSkin = skinBmp, oldShown = shownBmp;

            // For example, after a join all three caches are null, so every stage runs even when
            // lastTune equals the current settings.
            if (geoDirty || geoBmp == null) {
                geoBmp = PhotoLab.applyGeo(src, t, faces);
                skinDirty = true;   // 几何输入变了，肤质那段要重算
            }
            if (skinDirty || skinBmp == null) {
                // If applyGeo gave null, the skin stage works on base; the colour stage likewise
                // falls back to base when skinBmp is null.
                skinBmp = PhotoLab.applySkin(geoBmp != null ? geoBmp : src, t);
                colorDirty = true;
            }
            if (colorDirty || shownBmp == null) {
                shownBmp = PhotoLab.applyColor(skinBmp != null ? skinBmp : src, t);
            }
            // Updated only after every stage finishes; an exception skips it, so the next pass
            // compares against the older snapshot and redoes the work.
            lastTune = t;
            final Bitmap out = shownBmp;
            // Old bitmaps are recycled only after the view shows out, so the ImageView is never
            // left holding a recycled bitmap.
            ui.post(() -> {
                if (isFinishing()) return;
                iv.setImageBitmap(out);
                busy.setVisibility(View.GONE);
                recycleIfNot(oldGeo, out); recycleIfNot(oldSkin, out); recycleIfNot(oldShown, out);
            });
        } catch (Throwable t) { CrashGuard.note("PhotoEditActivity.renderNow", t); }
    }

    /**
     * 回收旧的中间图，但不回收预览正显示的 keep、base、仍在某段缓存里的图（无改动的一段会原样交出输入，
     * 几段可能是同一张图）或已回收的图。
     */
    private void recycleIfNot(Bitmap old, Bitmap keep) {
        if (old == null || old == keep || old == base) return;
        if (old == geoBmp || old == skinBmp || old == shownBmp) return;
        if (old.isRecycled()) return;
        old.recycle();
    }

    /* =====================  保存  ===================== */

    private void saveAndFinish() {
        // Nothing here hides the spinner again, because both outcomes end in finish.
        busy.setVisibility(View.VISIBLE);
        work.execute(() -> {
            File out = null;
            try {
                // The final image is rebuilt from base by PhotoLab.render instead of reusing the
                // preview caches, using the live tune rather than a snapshot.
                Bitmap finalBmp = PhotoLab.render(base, tune, faces);
                // A null render leaves out null, which becomes RESULT_CANCELED below.
                if (finalBmp != null) {
                    File dir = new File(getCacheDir(), "images");
                    if (!dir.exists() && !dir.mkdirs()) throw new IOException("mkdir failed");
                    // The file goes under cacheDir/images and is named after the current time in
                    // milliseconds.
                    out = new File(dir, "pe_" + System.currentTimeMillis() + ".png");
                    FileOutputStream os = new FileOutputStream(out);
                    // PNG is lossless, so the quality argument of 100 has no effect.
                    try { finalBmp.compress(Bitmap.CompressFormat.PNG, 100, os); os.flush(); }
                    finally { try { os.close(); } catch (Throwable ignore) {} }
                }
            } catch (Throwable t) {
                // Any exception, even one thrown after the file was created, resets out so the
                // caller gets a cancel and no path.
                out = null; CrashGuard.note("PhotoEditActivity.saveAndFinish", t);
            }
            final File fout = out;
            ui.post(() -> {
                if (fout != null) {
                    Intent data = new Intent();
                    data.putExtra(EXTRA_OUT_PATH, fout.getAbsolutePath());
                    setResult(RESULT_OK, data);
                } else {
                    setResult(RESULT_CANCELED);
                }
                finish();
            });
        });
    }

    /* =====================  拼图        ===================== */

    @Override
    protected void onActivityResult(int req, int code, Intent data) {
        super.onActivityResult(req, code, data);
        // Only the join picker's request is handled; a cancelled pick or one without a Uri returns
        // before the spinner is shown.
        if (req != REQ_JOIN_PICK) return;
        if (code != RESULT_OK || data == null || data.getData() == null) return;
        Uri u = data.getData();
        busy.setVisibility(View.VISIBLE);
        work.execute(() -> {
            // The second image gets the same long-side limit as base.
            Bitmap second = PhotoLab.decode(this, u, null, PhotoLab.WORK_MAX_SIDE);
            if (second == null) {
                ui.post(() -> { busy.setVisibility(View.GONE); toast(I18n.t("这张图读不出来")); });
                return;
            }
            ui.post(() -> askJoinDirection(second));
        });
    }

    private void askJoinDirection(Bitmap second) {
        busy.setVisibility(View.GONE);   // 选方向时不转圈；取消也就不会留着
        String[] labels = { I18n.t("左右拼（并排）"), I18n.t("上下拼（竖排）") };
        new AlertDialog.Builder(this)
                .setTitle(I18n.t("怎么拼"))
                .setItems(labels, (dlg, which) -> {
                    busy.setVisibility(View.VISIBLE);
                    // Item 0 joins side by side; item 1 stacks the images vertically.
                    final boolean vertical = which == 1;
                    work.execute(() -> {
                        Bitmap joined = PhotoLab.joinTwo(base, second, vertical);
                        ui.post(() -> {
                            // A null result, or joinTwo returning base itself, leaves nothing to
                            // swap, so only the spinner is cleared.
                            if (joined == null || joined == base) { busy.setVisibility(View.GONE); return; }
                            Bitmap old = base;
                            base = joined;
                            // 旧图排在 worker 上回收：正在跑的渲染 / 人脸检测用完它之后
                            if (old != null) work.execute(() -> { if (!old.isRecycled()) old.recycle(); });
                            // Clearing all three caches makes the next renderNow run every stage
                            // on the new base, whatever lastTune holds.
                            geoBmp = null; skinBmp = null; shownBmp = null;
                            iv.setImageBitmap(base);
                            // 拼完重抓一次人脸
                            work.execute(() -> {
                                // Faces found on the old image do not match the joined layout, so
                                // detection runs again; faces keeps the old list until this post
                                // lands.
                                List<PhotoLab.Face> f = PhotoLab.detectFaces(base);
                                // The beauty rows are rebuilt for the new result, then an
                                // immediate render draws the joined image with the current
                                // settings.
                                ui.post(() -> { faces = f; buildBeautyRows(f != null && !f.isEmpty()); busy.setVisibility(View.GONE); scheduleRender(true); });
                            });
                        });
                    });
                })
                .setNegativeButton(I18n.t("取消"), null)
                .show();
    }

    /* =====================  misc  ===================== */

    private void toast(String s) { try { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); } catch (Throwable ignore) {} }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ui.removeCallbacksAndMessages(null);   // 还没跑的节流渲染等不再往关掉的 work 里投
        // shutdownNow stops new tasks and drops the ones still queued; the main-thread posts were
        // already cleared above.
        try { work.shutdownNow(); } catch (Throwable ignore) {}
    }
}
