/*
 * Saves a game started without a name and expects the "shushan" store to end up empty, holding no
 * records.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class UnnamedSaveTest
{
  @Test
  public void savingWithNoNameWritesTheBoardButNotTheNames() throws Exception
  {
    Phone.newGame(2, 0);
    Phone.moveAndSave();
    RecordStore store = RecordStore.openRecordStore("shushan", true);
    assertEquals(0, store.getNumRecords());
    store.closeRecordStore();
  }
}
