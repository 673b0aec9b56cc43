/*
 * Drives VaultAutofillService only through the binder interface returned by onBind, as the
 * platform would. The request is built from another activity that has two text fields, with the
 * second one focused. The test expects a null response while the service is disarmed or armed with
 * an expiry already past. While armed with a future expiry, it expects exactly one dataset that
 * puts the armed phrase into the focused field only, and this still holds after the static pending
 * and expireAt are cleared. A save request must fail with a fixed message. Both fill and idle
 * drain the main looper so that posted replies and toasts arrive before they are read.
 */
package com.dalvivex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.assist.AssistStructure;
import android.content.Intent;
import android.content.IntentSender;
import android.os.ICancellationSignal;
import android.os.Looper;
import android.service.autofill.AutofillService;
import android.service.autofill.Dataset;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.IAutoFillService;
import android.service.autofill.IFillCallback;
import android.service.autofill.ISaveCallback;
import android.service.autofill.SaveRequest;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

/** 系统经绑定接口来要填充：未武装 / 已过期回空，武装时只填聚焦的文本框；保存一律拒绝。 */
@RunWith(RobolectricTestRunner.class)
public class AutofillTest {

    /**
     * The fill callback writes these two fields, and fill resets answered before each request, so
     * a null response can be told apart from no reply at all.
     */
    private FillResponse received;
    private boolean answered;

    @Test public void fillsFocusedFieldOnlyWhileArmedAndRefusesSaving() throws Exception {
        // 别的应用的页面：两个输入框，第二个聚焦
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(other);
        EditText user = new EditText(other), pass = new EditText(other);
        root.addView(user);
        root.addView(pass);
        other.setContentView(root);
        pass.requestFocus();
        // The context carries the focused field's autofill id, which the dataset is later expected
        // to target as its only field.
        ArrayList<FillContext> ctx = new ArrayList<>(Collections.singletonList(
                new FillContext(1, new AssistStructure(other, true, 0), pass.getAutofillId())));
        FillRequest req = new FillRequest(1, ctx, new ArrayList<>(), null, 0, null, null);

        VaultAutofillService svc = Robolectric.setupService(VaultAutofillService.class);
        // Going through the stub, rather than calling the service's own callbacks, also exercises
        // the service's wrapper dispatch.
        IAutoFillService sys = IAutoFillService.Stub.asInterface(
                svc.onBind(new Intent(AutofillService.SERVICE_INTERFACE)));

        VaultAutofillService.disarm();
        assertNull(fill(sys, req));
        // An expiry already one millisecond behind the clock must be treated the same as disarmed.
        VaultAutofillService.arm("秘密短语", System.currentTimeMillis() - 1);
        assertNull(fill(sys, req));

        VaultAutofillService.arm("秘密短语", System.currentTimeMillis() + 60_000);
        // The connection notice is shown as a toast, so the looper is idled before the toast's
        // view is read.
        sys.onConnectedStateChanged(true);
        idle();
        assertEquals("密盾：填充服务已连接，可以填充了",
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        // Round two starts after the static fields are cleared at the end of round one, so it can
        // only succeed from what arm stored outside memory.
        for (int round = 0; round < 2; round++) {
            FillResponse r = fill(sys, req);
            Dataset ds = r.getDatasets().get(0);
            assertEquals(1, r.getDatasets().size());
            assertEquals(Collections.singletonList(pass.getAutofillId()), ds.getFieldIds());
            assertEquals("秘密短语", ds.getFieldValues().get(0).getTextValue().toString());
            // 进程重启丢了内存：从持久存储恢复，照样能填
            VaultAutofillService.pending = null;
            VaultAutofillService.expireAt = 0L;
        }
        // After the restore path has worked, disarm must also clear the stored copy, or this
        // request would be filled again.
        VaultAutofillService.disarm();
        assertNull(fill(sys, req));

        // A one-element array lets the anonymous callback hand back the refusal message.
        CharSequence[] refused = new CharSequence[1];
        sys.onSaveRequest(new SaveRequest(ctx, null, null), new ISaveCallback.Stub() {
            @Override public void onSuccess(IntentSender s) { throw new AssertionError("saved"); }
            @Override public void onFailure(CharSequence m) { refused[0] = m; }
        });
        idle();
        assertEquals("密盾不保存其他应用的输入内容", refused[0].toString());
    }

    /**
     * The failure callback throws with the service's message, so any fill error fails the test at
     * once instead of leaving answered false.
     */
    private FillResponse fill(IAutoFillService sys, FillRequest req) throws Exception {
        answered = false;
        sys.onFillRequest(req, new IFillCallback.Stub() {
            @Override public void onCancellable(ICancellationSignal c) {}
            @Override public void onSuccess(FillResponse r) { received = r; answered = true; }
            @Override public void onFailure(int id, CharSequence m) { throw new AssertionError(m); }
        });
        idle();
        assertTrue(answered);
        return received;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
