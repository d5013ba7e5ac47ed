package brasaria.example;

import android.app.Activity;

/**
 * The example game's activity, outside the SDK's sources: the manifest's brasaria_class_name names it,
 * so Brasaria_LogoScreen_Activity starts it after the splash.
 */
public class Brasaria_Example_Activity extends Activity {
}
