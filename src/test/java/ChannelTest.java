/*
 * Confirming the prompt of main-menu entry 3 with key -6 must end the game and ask the emulator
 * for the game URL.
 */
import org.junit.Test;

public class ChannelTest
{
  @Test
  public void channelConfirmOpensTheChannelAndEnds()
  {
    Phone.choose(3);
    Phone.waitFor(30);
    Phone.press(-6);
    Phone.waitUntil("the game has ended", Phone::ended);
    Phone.waitUntil("the URL is asked for", () -> Phone.messages.toString().contains(Phone.GAME_URL));
  }
}
