/*
 * Starts the phone and records each distinct screen state until the title state -2 appears. It
 * then checks the intro sequence, and checks that the fire keys do nothing until the main menu is
 * chosen.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest
{
  private final Vector<Integer> screens = new Vector<Integer>();

  /** Notes the screen between every two events of the display, until the title shows. */
  private void record()
  {
    int screen = Phone.state();
    if (screens.isEmpty() || screens.lastElement() != screen) {
      screens.add(screen);
    }
    if (screen != -2) {
      // Requeues itself after each display event, so every screen change is sampled; consecutive
      // repeats are dropped.
      Display.getDisplay(GameMIDlet.midlet).callSerially(this::record);
    }
  }

  @Test
  public void introRunsIntoTheMainMenuAndFireWaitsForTheTitle()
  {
    Phone.start();
    Phone.onEventThread(this::record);
    Phone.waitFor(-2);
    assertEquals(Arrays.asList(-5, -3, -4, -6, -2), screens);
    Phone.press(53, -5);
    assertEquals("fire is ignored before the title settles", -2, Phone.state());
    Phone.mainMenu();
  }
}
