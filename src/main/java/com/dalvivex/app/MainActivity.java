/*
 * Screen that turns typed text into a QR code image, after MnemonicGuard has first screened the
 * text. If MnemonicGuard judges the text to be anything other than PASS, no code is made and a
 * dialog shows the reason. When launched with the open-play flag, it instead starts a chain of
 * steps. DiyBridgeActivity returns an edited photo path, storage permission is requested where
 * older releases need it, SharePoster asks for a sentence and saves the photo, and sharePhoto
 * sends it through a FileProvider URI. pendingPhoto carries the photo across the permission
 * request.
 */
package com.dalvivex.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

/**
 * 主页（制码页）：输入文字 → 生成二维码；助记词类文字不生成。
 * 带 {@link LockActivity#EXTRA_OPEN_PLAY} 打开时，直接进入照片隐藏（选图 → 编辑 → 藏一句话 → 存相册 → 分享）。
 */
public class MainActivity extends AppCompatActivity {

    private static final int REQ_DIY = 3001;
    private static final int REQ_STORAGE = 3002;
    /**
     * Passed to QRStyle.render as the image size, in pixels.
     */
    private static final int QR_SIZE_PX = 720;

    private EditText etMakeText;
    private ImageView ivQR;
    /** 等存储权限答复时暂存的编辑结果 */
    private File pendingPhoto;

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context makes this activity's resources follow the language chosen in
        // I18n.
        super.attachBaseContext(I18n.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 配色主题（必须在 super / setContentView 之前）
        ThemeManager.apply(this);
        super.onCreate(savedInstanceState);
        // 禁止录屏/截屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_main);
        // Translation has to come after setContentView, because only then do the layout's
        // TextViews exist.
        I18n.applyToActivity(this);
        // 自定义配色，必须在 setContentView 之后
        ThemeManager.applyCustomIfActive(this);
        // Called again in onResume, so CrashGuard is told about this activity both when it is
        // created and each time it comes back to the front.
        CrashGuard.track(this);

        etMakeText = findViewById(R.id.etMakeText);
        ivQR = findViewById(R.id.ivQR);
        findViewById(R.id.btnMake).setOnClickListener(v -> makeQR());

        // 封面上选了「进入照片隐藏」：直接打开选图（重建时不再重复打开）
        if (savedInstanceState == null
                && getIntent().getBooleanExtra(LockActivity.EXTRA_OPEN_PLAY, false)) {
            try {
                startActivityForResult(new Intent(this, DiyBridgeActivity.class), REQ_DIY);
            } catch (Throwable t) {
                CrashGuard.note("MainActivity.openPlay", t);
                toast(I18n.t("照片隐藏打不开"));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CrashGuard.track(this);
    }

    /** 生成：空文字给提示；判定为助记词的不出码，说明原因。 */
    private void makeQR() {
        String text = etMakeText.getText() == null ? "" : etMakeText.getText().toString();
        if (text.trim().isEmpty()) {
            toast(I18n.t("请先输入要生成二维码的文字"));
            return;
        }
        // Any verdict other than PASS blocks generation.
        if (MnemonicGuard.judge(text) != MnemonicGuard.PASS) {
            // Clears the previous code so it does not stay on screen next to rejected text.
            ivQR.setImageDrawable(null);
            I18n.showDlg(new AlertDialog.Builder(this)
                .setTitle(I18n.t("已拦截：疑似助记词"))
                .setMessage(MnemonicGuard.describe(text))
                .setPositiveButton(I18n.t("知道了"), null));
            return;
        }
        Bitmap qr = QRStyle.render(text, QR_SIZE_PX, "M",
                QRStyle.DOT_SQUARE, QRStyle.EYE_SQUARE, QRStyle.PALETTES[0], 2);
        // A null bitmap means rendering failed, and the user is told so with a toast.
        if (qr == null) {
            toast(I18n.t("二维码生成失败"));
            return;
        }
        ivQR.setImageBitmap(qr);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the photo-editing result is handled here. Any other request code is passed by
        // untouched.
        if (requestCode != REQ_DIY) return;
        // 编辑页取消 / 保存失败：什么都不做
        if (resultCode != RESULT_OK || data == null) return;
        String path = data.getStringExtra(PhotoEditActivity.EXTRA_OUT_PATH);
        // Without an output path there is no photo to hide or share, so the result is ignored.
        if (path == null) return;
        // Android 9 及以下写相册要 WRITE_EXTERNAL_STORAGE：先请求，答复后再往下走
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingPhoto = new File(path);
            // The answer arrives in onRequestPermissionsResult, which continues with the stored
            // pendingPhoto.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
            return;
        }
        // 先问一句要藏的话：藏好、存进相册后再分享
        SharePoster.askSentence(this, new File(path), this::sharePhoto);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs only for the storage request and only while a photo is waiting. Clearing
        // pendingPhoto before continuing keeps a repeated answer from reopening the prompt.
        if (requestCode != REQ_STORAGE || pendingPhoto == null) return;
        // 拒绝也照常往下走：存相册失败时照片仍会分享
        File photo = pendingPhoto; pendingPhoto = null;
        SharePoster.askSentence(this, photo, this::sharePhoto);
    }

    /** 通过系统分享面板发送藏好的照片。 */
    private void sharePhoto(File photo) {
        try {
            // The authority is the package name plus ".fileprovider". getUriForFile throws
            // IllegalArgumentException when no provider matches or the file lies outside its
            // configured paths, which leads to the toast below.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photo);
            Intent si = new Intent(Intent.ACTION_SEND);
            si.setType("image/png");
            si.putExtra(Intent.EXTRA_STREAM, uri);
            // Grants the receiving app temporary read access to the content URI.
            si.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(si, I18n.t("分享照片")));
        } catch (Throwable t) {
            CrashGuard.note("MainActivity.sharePhoto", t);
            toast(I18n.t("照片已保存，但系统分享面板打不开"));
        }
    }

    /** 通过系统分享面板发送应用名和下载链接。 */
    public static void shareDownloadLink(Activity act) {
        Intent si = new Intent(Intent.ACTION_SEND);
        si.setType("text/plain");
        si.putExtra(Intent.EXTRA_SUBJECT, I18n.t("密盾"));
        // The message body is the translated app name on one line and the download URL string
        // resource on the next.
        si.putExtra(Intent.EXTRA_TEXT, I18n.t("密盾") + "\n" + act.getString(R.string.download_url));
        try { act.startActivity(Intent.createChooser(si, I18n.t("分享下载链接"))); }
        catch (Throwable t) {
            CrashGuard.note("MainActivity.shareDownloadLink", t);
            Toast.makeText(act, I18n.t("没有可用的分享渠道"), Toast.LENGTH_SHORT).show();
        }
    }

    private void toast(String s) {
        // Failures to show a toast are swallowed so a message can never crash the screen.
        try { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); } catch (Throwable ignore) {}
    }
}
