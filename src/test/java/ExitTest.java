
/*
 * Key -7 on the exit prompt leads to screen 29, where key -6 must end the game and ask for the
 * game URL.
 */
import org.junit.Test;

public class ExitTest
{
  @Test
  public void exitThenChannelPromptOpensTheChannelAndEnds()
  {
    Phone.choose(4);
    Phone.waitFor(28);
    Phone.press(-7);
    Phone.waitFor(29);
    Phone.press(-6);
    Phone.waitUntil("the game has ended", Phone::ended);
    Phone.waitUntil("the URL is asked for", () -> Phone.messages.toString().contains(Phone.GAME_URL));
  }
}
