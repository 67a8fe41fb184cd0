package com.alvinor.kakuro;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The start (see README): runs the game-server stand-in on the port of the kakuro.server
 * setting, starts MainActivity under Robolectric against it, lets the splash finish, saves the
 * screen to target/launch/main_menu.png and prints the main menu's buttons. Not a test: it
 * asserts nothing, and the test command does not run it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Launch extends AppTestBase {

    @Test
    public void launch() throws Exception {
        MainActivity activity = startMain();
        File png = savePng(activity, "target/launch/main_menu.png");
        List<String> buttons = new ArrayList<>();
        collectButtons(activity.getWindow().getDecorView(), buttons);
        System.out.println("Screen saved to " + png);
        System.out.println("Main menu buttons: " + buttons);
    }

    private static void collectButtons(View view, List<String> out) {
        if (view instanceof Button) {
            out.add(((Button) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectButtons(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
