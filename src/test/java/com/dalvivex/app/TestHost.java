package com.dalvivex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

/** 测试共用：把签名证书装成本应用已安装包的签名（GET_SIGNATURES 与 signingInfo 两处，与 Android 一致）。 */
final class TestHost {
    private TestHost() {}

    /** 项目签名证书（DER），相对项目根目录读取 */
    static byte[] projectCert() {
        try {
            return Files.readAllBytes(Paths.get("signing/app-cert.der"));
        } catch (Exception e) {
            throw new AssertionError("signing/app-cert.der", e);
        }
    }

    /** 装上项目证书：LockActivity 的签名校验随之通过 */
    static void installSignature() {
        installSignature(projectCert());
    }

    /** 装上给定证书（DER）；null 表示本应用没有任何签名 */
    static void installSignature(byte[] der) {
        Context c = RuntimeEnvironment.getApplication();
        PackageInfo pi = shadowOf(c.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName());
        Signature[] sigs = der == null ? null : new Signature[] {new Signature(der)};
        pi.signatures = sigs;
        pi.signingInfo = null;
        if (sigs != null) {
            pi.signingInfo = new SigningInfo();
            ((ShadowSigningInfo) Shadow.extract(pi.signingInfo)).setSignatures(sigs);
        }
    }
}
