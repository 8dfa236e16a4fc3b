package uts.sdk.modules.xtAudioRecorder;

public final class R {
    private R() {
    }
}
