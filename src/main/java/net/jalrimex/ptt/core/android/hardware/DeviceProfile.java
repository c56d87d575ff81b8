/*
 * Describes the hardware of the Android device the app runs on: which physical keys it has, the
 * key codes and broadcast intent actions they produce, soft-button placement, text sizes, alarm
 * tone settings and an optional VPN profile location. The constructor sets generic defaults, then
 * init() overwrites key codes and capabilities according to Build.MODEL, falling back to a
 * touch-enabled profile for models not listed. Callers read the result through the getters or the
 * public fields, and hasPTT and isKeyPTT combine the PTT flag and key code to classify key events.
 * Create the object and call init() before relying on any key code.
 */
package net.jalrimex.ptt.core.android.hardware;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;

public class DeviceProfile {

    /**
     * Key codes stay 0, which is KeyEvent.KEYCODE_UNKNOWN, until init() assigns them; several are
     * assigned only for some models, so a 0 means init() gave this model no code for that key.
     */
    public int HARDWARE_BUTTON_ID_OPTIONS;
    public int HARDWARE_BUTTON_ID_DIALPAD;
    public int HARDWARE_BUTTON_ID_MODE;
    public int HARDWARE_BUTTON_ID_APPS;
    public int HARDWARE_BUTTON_ID_DPAD_CENTER;
    public int HARDWARE_BUTTON_ID_PTT;
    /**
     * Gravity values for the on-screen apps and options buttons; several models swap them so apps
     * sits on the right.
     */
    public int SOFTWARE_BUTTON_ID_APPS = Gravity.LEFT;
    public int SOFTWARE_BUTTON_ID_OPTS = Gravity.RIGHT;
    /**
     * Broadcast actions for PTT press and release; init() resets them to these values and one
     * model replaces them with its own actions.
     */
    public String HARDWARE_BUTTON_INTENT_PTTDOWN = "android.intent.action.PTT.down";
    public String HARDWARE_BUTTON_INTENT_PTTUP = "android.intent.action.PTT.up";
    public int TEXTVIEW_FONT_SIZE_DEFAULT = 20;
    public int TEXTVIEW_FONT_SIZE_VERSIONSTRING = 15;
    public int TEXTVIEW_FONT_SIZE_CHANNEL = 40;
    public int TEXTVIEW_FONT_SIZE_CHANNEL_DNI = 30;
    /**
     * Boxed Booleans so hasHardwareKey can return them directly; the constructor makes all of them
     * non-null, but as public fields they can be set to null, which hasPTT guards against and the
     * boolean getters do not.
     */
    public Boolean hasHardwarePTTKey;
    public Boolean hasHardwareDPADKey;
    public Boolean hasHardwareDialpadKey;
    public Boolean hasHardwareMenuKey;
    public Boolean hasHardwareBackKey;
    public Boolean hasHardwareTouchDisplay;
    public Boolean touchEnabled;
    public Boolean autoUpdateSupport;
    public int AUDIO_INPUT_CHANNEL;
    public int ALARM_TONE_STREAM;
    /**
     * Alarm volume is 60 by default and raised to 75 by init() only for models not listed.
     */
    public int ALARM_TONE_VOLUME;
    public int VOLUME_MAX;
    public int HARDWARE_BUTTON_ID_SOS;
    public int HARDWARE_BUTTON_ID_VOLUME_DOWN;
    public int HARDWARE_BUTTON_ID_VOLUME_UP;
    public int HARDWARE_BUTTON_ID_CHANNEL_DOWN;
    public int HARDWARE_BUTTON_ID_CHANNEL_UP;
    /**
     * Location of a VPN configuration file; it stays null except for the two models whose case
     * sets one.
     */
    public Uri OPENVPN_CONFIG_URI;
    /**
     * Static so the missing-PTT-code warning in hasPTT is logged at most once per process, across
     * all instances.
     */
    private static boolean sLoggedXp3800PttKeyUnknown;

    /**
     * Sets capability defaults only; key codes and intents are model-specific and come from
     * init().
     */
    public DeviceProfile() {
        hasHardwarePTTKey = false;
        hasHardwareDPADKey = false;
        hasHardwareDialpadKey = false;
        hasHardwareMenuKey = false;
        hasHardwareBackKey = false;
        hasHardwareTouchDisplay = true;
        touchEnabled = false;
        autoUpdateSupport = false;
        AUDIO_INPUT_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
        ALARM_TONE_STREAM = AudioManager.STREAM_MUSIC;
        ALARM_TONE_VOLUME = 60;
        VOLUME_MAX = 15;
        OPENVPN_CONFIG_URI = null;
    }

    /**
     * Looks up a capability by name, e.g. "DPAD" returns hasHardwareDPADKey; unknown names return
     * false and a null name throws NullPointerException from the string switch.
     */
    public Boolean hasHardwareKey(String hwKey) {
        switch (hwKey) {
            case "PTT":
                return hasHardwarePTTKey;
            case "DPAD":
                return hasHardwareDPADKey;
            case "DIALPAD":
                return hasHardwareDialpadKey;
            case "MENU":
                return hasHardwareMenuKey;
            case "BACK":
                return hasHardwareBackKey;
            case "TOUCHSCREEN":
                return hasHardwareTouchDisplay;
        }
        return false;
    }

    /**
     * Logs a one-time warning when running on the one model matched by name here while its PTT
     * code is still KEYCODE_UNKNOWN (0), then reports the PTT flag with null treated as false.
     */
    public boolean hasPTT() {
        if ("XP3800".equals(Build.MODEL)
                && HARDWARE_BUTTON_ID_PTT == KeyEvent.KEYCODE_UNKNOWN
                && !sLoggedXp3800PttKeyUnknown) {
            sLoggedXp3800PttKeyUnknown = true;
            Log.w("DeviceProfile", "XP3800: HARDWARE_BUTTON_ID_PTT not verified on hardware (0)");
        }
        return hasHardwarePTTKey != null && hasHardwarePTTKey;
    }

    /**
     * Matches only when the device has a PTT key and a real code for it: on a model with code 230,
     * keyCode 230 gives true; on a model whose PTT code is KEYCODE_UNKNOWN, every keyCode gives
     * false, including 0, because of the middle check.
     */
    public boolean isKeyPTT(int keyCode) {
        return hasPTT()
                && HARDWARE_BUTTON_ID_PTT != KeyEvent.KEYCODE_UNKNOWN
                && keyCode == HARDWARE_BUTTON_ID_PTT;
    }

    /**
     * Resets the options, dialpad, apps and DPAD-center codes and the PTT intents on every call,
     * then applies the model's overrides; fields a case does not touch keep their previous value,
     * so calling init() again does not undo changes made elsewhere.
     */
    public void init() {
        HARDWARE_BUTTON_ID_OPTIONS = KeyEvent.KEYCODE_MENU;
        HARDWARE_BUTTON_ID_DIALPAD = KeyEvent.KEYCODE_CALL;
        HARDWARE_BUTTON_ID_APPS = KeyEvent.KEYCODE_BACK;
        HARDWARE_BUTTON_ID_DPAD_CENTER = KeyEvent.KEYCODE_DPAD_CENTER;
        HARDWARE_BUTTON_INTENT_PTTDOWN = "android.intent.action.PTT.down";
        HARDWARE_BUTTON_INTENT_PTTUP = "android.intent.action.PTT.up";


        // Exact, case-sensitive match on Build.MODEL; any model not listed takes the default
        // branch and keeps all PTT, SOS, volume and channel codes at 0.
        switch (android.os.Build.MODEL) {

            case "RT4":
                hasHardwarePTTKey = true;
                hasHardwareDPADKey = true;
                hasHardwareDialpadKey = true;
                hasHardwareMenuKey = true;
                hasHardwareBackKey = true;
                HARDWARE_BUTTON_ID_APPS = KeyEvent.KEYCODE_BACK;
                HARDWARE_BUTTON_ID_PTT = 276;
                HARDWARE_BUTTON_ID_SOS = 277;
                HARDWARE_BUTTON_ID_VOLUME_DOWN = KeyEvent.KEYCODE_VOLUME_DOWN;
                HARDWARE_BUTTON_ID_VOLUME_UP = KeyEvent.KEYCODE_VOLUME_UP;
                HARDWARE_BUTTON_ID_CHANNEL_DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
                HARDWARE_BUTTON_ID_CHANNEL_UP = KeyEvent.KEYCODE_DPAD_UP;
                // Besides the key codes, this model shrinks the default and channel text and puts
                // the apps button on the right.
                TEXTVIEW_FONT_SIZE_DEFAULT = 15;
                TEXTVIEW_FONT_SIZE_CHANNEL = 30;
                SOFTWARE_BUTTON_ID_APPS = Gravity.RIGHT;
                SOFTWARE_BUTTON_ID_OPTS = Gravity.LEFT;
                break;

            // This model maps apps to DPAD center and channel down/up to DPAD right/left, and sets
            // no SOS code, so getSOSHardwareKeyCode returns 0 here.
            case "RT5":
                hasHardwarePTTKey = true;
                hasHardwareDPADKey = true;
                hasHardwareDialpadKey = true;
                hasHardwareMenuKey = true;
                hasHardwareBackKey = true;
                HARDWARE_BUTTON_ID_DIALPAD = 134;
                HARDWARE_BUTTON_ID_APPS = KeyEvent.KEYCODE_DPAD_CENTER;
                HARDWARE_BUTTON_ID_PTT = 230;
                HARDWARE_BUTTON_ID_VOLUME_DOWN = KeyEvent.KEYCODE_VOLUME_DOWN;
                HARDWARE_BUTTON_ID_VOLUME_UP = KeyEvent.KEYCODE_VOLUME_UP;
                HARDWARE_BUTTON_ID_CHANNEL_DOWN = KeyEvent.KEYCODE_DPAD_RIGHT;
                HARDWARE_BUTTON_ID_CHANNEL_UP = KeyEvent.KEYCODE_DPAD_LEFT;
                break;

            // No channel keys are assigned here, so both channel getters return 0 on this model.
            case "TELO_TE390":
                hasHardwarePTTKey = true;
                hasHardwareDPADKey = true;
                hasHardwareDialpadKey = true;
                hasHardwareMenuKey = true;
                hasHardwareBackKey = true;
                HARDWARE_BUTTON_ID_PTT = 266;
                HARDWARE_BUTTON_ID_SOS = 277;
                HARDWARE_BUTTON_ID_VOLUME_DOWN = KeyEvent.KEYCODE_VOLUME_DOWN;
                HARDWARE_BUTTON_ID_VOLUME_UP = KeyEvent.KEYCODE_VOLUME_UP;
                break;

            // One of the two models with a VPN profile path, and the only one with
            // autoUpdateSupport turned on.
            case "Ex-Handy 209":
                hasHardwarePTTKey = true;
                hasHardwareDPADKey = true;
                hasHardwareDialpadKey = true;
                hasHardwareMenuKey = true;
                hasHardwareBackKey = true;
                HARDWARE_BUTTON_ID_APPS = KeyEvent.KEYCODE_BACK;
                HARDWARE_BUTTON_ID_MODE = KeyEvent.KEYCODE_MENU;
                HARDWARE_BUTTON_ID_PTT = 228;
                HARDWARE_BUTTON_ID_SOS = 277;
                HARDWARE_BUTTON_ID_VOLUME_DOWN = KeyEvent.KEYCODE_VOLUME_DOWN;
                HARDWARE_BUTTON_ID_VOLUME_UP = KeyEvent.KEYCODE_VOLUME_UP;
                HARDWARE_BUTTON_ID_CHANNEL_DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
                HARDWARE_BUTTON_ID_CHANNEL_UP = KeyEvent.KEYCODE_DPAD_UP;
                autoUpdateSupport = true;
                OPENVPN_CONFIG_URI = Uri.parse("file:///storage/sdcard0/Download/freeptt.ovpn");
                break;

            // With KEYCODE_UNKNOWN as the PTT code, isKeyPTT returns false for every key even
            // though hasHardwarePTTKey is true, and hasPTT logs its warning once.
            case "XP3800":
                hasHardwarePTTKey = true;
                hasHardwareDPADKey = true;
                hasHardwareDialpadKey = true;
                hasHardwareMenuKey = true;
                hasHardwareBackKey = true;
                hasHardwareTouchDisplay = false;
                HARDWARE_BUTTON_ID_APPS = KeyEvent.KEYCODE_BACK;
                HARDWARE_BUTTON_ID_MODE = KeyEvent.KEYCODE_MENU;
                HARDWARE_BUTTON_ID_PTT = KeyEvent.KEYCODE_UNKNOWN; // PTT key code not yet verified on hardware
                // These repeat the values already set at the top of init().
                HARDWARE_BUTTON_INTENT_PTTDOWN = "android.intent.action.PTT.down";
                HARDWARE_BUTTON_INTENT_PTTUP = "android.intent.action.PTT.up";
                HARDWARE_BUTTON_ID_SOS = 277;
                HARDWARE_BUTTON_ID_VOLUME_DOWN = KeyEvent.KEYCODE_VOLUME_DOWN;
                HARDWARE_BUTTON_ID_VOLUME_UP = KeyEvent.KEYCODE_VOLUME_UP;
                HARDWARE_BUTTON_ID_CHANNEL_DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
                HARDWARE_BUTTON_ID_CHANNEL_UP = KeyEvent.KEYCODE_DPAD_UP;
                SOFTWARE_BUTTON_ID_APPS = Gravity.RIGHT;
                SOFTWARE_BUTTON_ID_OPTS = Gravity.LEFT;
                TEXTVIEW_FONT_SIZE_DEFAULT = 17;
                TEXTVIEW_FONT_SIZE_VERSIONSTRING = 13;
                TEXTVIEW_FONT_SIZE_CHANNEL = 33;
                break;

            // Options uses code 137 instead of KEYCODE_MENU, and no mode code is set, so
            // getModeHardwareKeyCode returns 0 on this model.
            case "T310":
                hasHardwarePTTKey = true;
                hasHardwareDPADKey = true;
                hasHardwareDialpadKey = true;
                hasHardwareMenuKey = true;
                hasHardwareBackKey = true;
                HARDWARE_BUTTON_ID_APPS = KeyEvent.KEYCODE_BACK;
                HARDWARE_BUTTON_ID_OPTIONS = 137;
                HARDWARE_BUTTON_ID_PTT = 141;
                HARDWARE_BUTTON_ID_SOS = 277;
                HARDWARE_BUTTON_ID_VOLUME_DOWN = KeyEvent.KEYCODE_VOLUME_DOWN;
                HARDWARE_BUTTON_ID_VOLUME_UP = KeyEvent.KEYCODE_VOLUME_UP;
                HARDWARE_BUTTON_ID_CHANNEL_DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
                HARDWARE_BUTTON_ID_CHANNEL_UP = KeyEvent.KEYCODE_DPAD_UP;
                SOFTWARE_BUTTON_ID_APPS = Gravity.RIGHT;
                SOFTWARE_BUTTON_ID_OPTS = Gravity.LEFT;
                break;

            // Replaces the PTT intent actions with vendor-specific ones, maps DPAD center to
            // KEYCODE_ENTER and is the only case that changes the channel DNI text size.
            case "XP5700":
                hasHardwarePTTKey = true;
                hasHardwareDPADKey = true;
                hasHardwareDialpadKey = true;
                hasHardwareMenuKey = true;
                hasHardwareBackKey = true;
                hasHardwareTouchDisplay = false;
                HARDWARE_BUTTON_ID_APPS = KeyEvent.KEYCODE_BACK;
                HARDWARE_BUTTON_ID_MODE = KeyEvent.KEYCODE_MENU;
                HARDWARE_BUTTON_ID_PTT = 230;
                HARDWARE_BUTTON_INTENT_PTTDOWN = "com.sonim.intent.action.PTT_KEY_DOWN";
                HARDWARE_BUTTON_INTENT_PTTUP = "com.sonim.intent.action.PTT_KEY_UP";
                HARDWARE_BUTTON_ID_SOS = 277;
                HARDWARE_BUTTON_ID_VOLUME_DOWN = KeyEvent.KEYCODE_VOLUME_DOWN;
                HARDWARE_BUTTON_ID_VOLUME_UP = KeyEvent.KEYCODE_VOLUME_UP;
                HARDWARE_BUTTON_ID_CHANNEL_DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
                HARDWARE_BUTTON_ID_CHANNEL_UP = KeyEvent.KEYCODE_DPAD_UP;
                SOFTWARE_BUTTON_ID_APPS = Gravity.RIGHT;
                SOFTWARE_BUTTON_ID_OPTS = Gravity.LEFT;
                TEXTVIEW_FONT_SIZE_DEFAULT = 17;
                TEXTVIEW_FONT_SIZE_VERSIONSTRING = 13;
                TEXTVIEW_FONT_SIZE_CHANNEL = 33;
                TEXTVIEW_FONT_SIZE_CHANNEL_DNI = 22;
                OPENVPN_CONFIG_URI = Uri.parse("file:///storage/sdcard1/Download/freeptt.ovpn");
                HARDWARE_BUTTON_ID_DPAD_CENTER = KeyEvent.KEYCODE_ENTER;
                break;

            // Touch is enabled only here, so every listed model keeps touchEnabled false; the
            // stream assignment repeats the constructor's value and only the volume changes, from
            // 60 to 75.
            default:
                touchEnabled = true;
                ALARM_TONE_STREAM = AudioManager.STREAM_MUSIC;
                ALARM_TONE_VOLUME = 75;
        }

    }

    /**
     * Null unless init() matched one of the two models that set a path.
     */
    public Uri getOpenVPNProfileUri() {
        return OPENVPN_CONFIG_URI;
    }

    public int getAlarmToneStream() {
        return ALARM_TONE_STREAM;
    }

    public int getAlarmToneVolume() {
        return ALARM_TONE_VOLUME;
    }

    /**
     * Always CHANNEL_IN_MONO from the constructor; init() does not change it.
     */
    public int getAudioInputChannel() {
        return AUDIO_INPUT_CHANNEL;
    }

    public int getVersionStringTextViewFontSize() {
        return TEXTVIEW_FONT_SIZE_VERSIONSTRING;
    }

    public int getDefaultTextViewFontSize() {
        return TEXTVIEW_FONT_SIZE_DEFAULT;
    }

    public int getChannelTextViewFontSize() {
        return TEXTVIEW_FONT_SIZE_CHANNEL;
    }

    public int getChannelDniTextViewFontSize() {
        return TEXTVIEW_FONT_SIZE_CHANNEL_DNI;
    }

    public int getDialpadHardwareKeyCode() {
        return HARDWARE_BUTTON_ID_DIALPAD;
    }

    public int getOptionsHardwareKeyCode() {
        return HARDWARE_BUTTON_ID_OPTIONS;
    }

    public int getModeHardwareKeyCode() {
        return HARDWARE_BUTTON_ID_MODE;
    }

    public int getAppsHardwareKeyCode() {
        return HARDWARE_BUTTON_ID_APPS;
    }

    public int getDpadCenterHardwareKeyCode() {
        return HARDWARE_BUTTON_ID_DPAD_CENTER;
    }

    /**
     * Returns 0 (KEYCODE_UNKNOWN) before init() and on unlisted models; compare key events through
     * isKeyPTT, which rejects that value.
     */
    public int getPTTHardwareKeyCode() {
        return HARDWARE_BUTTON_ID_PTT;
    }

    public int getAppsSoftwareGravityCode() {
        return SOFTWARE_BUTTON_ID_APPS;
    }

    public int getOptsSoftwareGravityCode() {
        return SOFTWARE_BUTTON_ID_OPTS;
    }

    /**
     * This class sets 15 in the constructor and never changes it.
     */
    public int getVolumeMax() {
        return VOLUME_MAX;
    }

    public int getSOSHardwareKeyCode() {
        return HARDWARE_BUTTON_ID_SOS;
    }

    public int getVolumeDownHardwareKeyCode() {
        return HARDWARE_BUTTON_ID_VOLUME_DOWN;
    }

    public int getVolumeUpHardwareKeyCode() {
        return HARDWARE_BUTTON_ID_VOLUME_UP;
    }

    public int getChannelDownHardwareKeyCode() {
        return HARDWARE_BUTTON_ID_CHANNEL_DOWN;
    }

    public int getChannelUpHardwareKeyCode() {
        return HARDWARE_BUTTON_ID_CHANNEL_UP;
    }

    /**
     * Unboxes the field, so a null assigned through the public field would throw
     * NullPointerException here; getTouchEnabled behaves the same way.
     */
    public boolean getAutoUpdateSupport() {
        return autoUpdateSupport;
    }

    //Return current configuration touchEnabled status
    public boolean getTouchEnabled() {
        return touchEnabled;
    }

}
