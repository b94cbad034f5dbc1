/*
 * Checks the error XrayService reports through getLastError for each way a start can fail. The
 * cases are an empty link, a link that can't be parsed, a library directory without the core, and
 * a core that prints a line starting with "failed". setUp clears the static log and points the
 * native library directory at the stubs directory, so every test starts from the same state.
 */
package com.synerel.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class XrayServiceErrorsTest {

    @Before
    public void setUp() {
        XrayService.clearXrayLog();
        Start.install();
    }

    @Test
    public void emptyLink() {
        XrayServiceTest.start("", false);
        // Asserted right after startCommand returns, so this error must be set without waiting.
        assertEquals("订阅链接为空", XrayService.getLastError());
    }

    @Test
    public void unparsableLink() {
        XrayServiceTest.start("vless://uid-without-host", false);
        assertTrue(XrayService.getLastError().startsWith("解析失败"));
    }

    @Test
    public void noXrayBinary() throws Exception {
        // An empty temporary directory replaces the library directory, so the core is not found
        // there.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                Files.createTempDirectory("lib").toString();
        XrayServiceTest.start(XrayServiceTest.LINK, false);
        // This error appears later than the link errors, so the test polls for it through
        // Start.await.
        assertTrue(Start.await(() -> XrayService.getLastError().startsWith("native lib 不存在")));
    }

    @Test
    public void failedLineIsLastError() throws Exception {
        // the quote breaks the config's JSON, so the core prints a line with "failed"
        XrayServiceTest.start("vless://uid@bad\"host:443", true);
        assertTrue(Start.await(() -> XrayService.getLastError().startsWith("failed")));
    }
}
