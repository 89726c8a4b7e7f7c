/*
 * Drives the main menu of one running game through Phone, as a player would, with each test
 * starting from the active menu (screen 2). The tests cover cursor wrap-around, the screen each
 * entry opens, help and about scrolling, both prompts leading back, and the slot list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest
{
  @Test
  public void mainMenuWrapsAroundAndEachEntryOpensItsScreen()
  {
    Phone.mainMenu();
    Phone.selectEntry(0);
    // Up from entry 0 wraps to the last entry, 4, and down wraps back.
    Phone.press(50);
    assertEquals(4, Phone.get("selectedItem"));
    Phone.press(56);
    assertEquals(0, Phone.get("selectedItem"));
    // The screen each entry 0..4 opens, in entry order.
    int[] screens = { 26, 5, 6, 30, 28 };
    for (int entry = 0; entry < 5; entry++)
    {
      Phone.choose(entry);
      Phone.waitFor(screens[entry]);
      // Entry 4 opens the exit prompt, which key -6 closes back to the menu; the other screens go
      // back with -7.
      Phone.press(entry == 4 ? -6 : -7);
      Phone.waitFor(2);
    }
  }

  @Test
  public void helpAndAboutScrollAndGoBack()
  {
    String[] scroll = { "helpScrollY", "aboutScrollY" };
    for (int entry = 1; entry <= 2; entry++)
    {
      Phone.choose(entry);
      Phone.waitFor(entry + 4);
      int top = (Integer)Phone.get(scroll[entry - 1]);
      Phone.press(-2);
      int down = (Integer)Phone.get(scroll[entry - 1]);
      assertTrue(down < top);
      // Each press moves the scroll by the same step, so two ups from one step down must leave it
      // one step above its start.
      Phone.press(-1, -1);
      assertEquals(top - down, (Integer)Phone.get(scroll[entry - 1]) - top);
      Phone.press(-7);
      Phone.waitFor(2);
      assertEquals("the scroll starts at the top again", 0, Phone.get(scroll[entry - 1]));
    }
  }

  @Test
  public void exitAndChannelPromptsGoBackToTheMenu()
  {
    Phone.choose(4);
    Phone.waitFor(28);
    Phone.press(-6);
    Phone.waitFor(2);
    Phone.choose(3);
    Phone.waitFor(30);
    Phone.press(-7);
    Phone.waitFor(2);
    // Declining both prompts must neither end the game nor send any message.
    assertFalse(Phone.ended());
    assertEquals(0, Phone.messages.size());
  }

  @Test
  public void slotListPicksSlotsAndAnEmptySlotAsksFirst()
  {
    Phone.choose(0);
    Phone.waitFor(26);
    Phone.press(-1);
    assertEquals("up wraps to the last slot", 3, ChineseChessCanvas.currentSlot);
    Phone.press(-2, -2);
    assertEquals(1, ChineseChessCanvas.currentSlot);
    // Fire on slot 1 must open the prompt for an empty slot, screen 35.
    Phone.press(-5);
    Phone.waitFor(35);
    Phone.press(-7);
    Phone.waitFor(26);
    Phone.press(-7);
    Phone.waitFor(2);
  }
}
