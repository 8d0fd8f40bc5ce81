/*
 * Checks PackageManagerUtils.getSignature against Robolectric's package manager. Packages are
 * registered through its shadow with chosen signatures. The lookup must give a fixed 40-character
 * hex string for a signed package, and null both for a package installed without signatures and
 * for one never installed.
 */
package com.fenbelix.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.fenbelix.translator.utils.PackageManagerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageManagerUtilsTest {

    /**
     * Registers the package with the shadow package manager so getSignature can find it; called
     * with no signatures, the varargs array is empty rather than null.
     */
    private void install(PackageManager pm, String name, Signature... signatures) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.signatures = signatures;
        shadowOf(pm).installPackage(info);
    }

    @Test
    public void signatureIsTheHexSha1OfTheFirstCertificateElseNull() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        install(pm, "com.example.signed", new Signature(new byte[]{1, 2}), new Signature(new byte[]{3}));
        install(pm, "com.example.unsigned");

        assertEquals("0ca623e2855f2c75c842ad302fe820e41b4d197d", PackageManagerUtils.getSignature(pm, "com.example.signed"));
        assertNull(PackageManagerUtils.getSignature(pm, "com.example.unsigned"));
        assertNull(PackageManagerUtils.getSignature(pm, "com.example.unknown"));
    }
}
