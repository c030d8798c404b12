package engine7.common;

/**
 * Engine-wide static helpers: pooled draw records, buffers, number and name helpers,
 * unzip, the text codec and the compiled-script cipher.
 */
public final class AppInfo {

    private AppInfo() {
    }

    // ---- render helpers ----

    // ---- script and data helpers ----
}
