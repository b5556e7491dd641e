/*
 * Checks how one cache map folds another into itself. The URL both maps hold as downloaded keeps
 * the receiving map's own path and file, and the other map's file is deleted. That deletion is
 * reported once through the listener given to the receiving map's constructor. The URL the
 * receiving map only has queued takes the other map's downloaded path.
 */
package com.elnobex.alex.hoyer;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void mergeKeepsItsOwnDownloadAndDeletesTheOthersFile() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File mineFile = new File(dir, "mine.mp3"), theirsFile = new File(dir, "theirs.mp3");
        // Both files must exist first, so that the checks below can tell which one the merge
        // removed.
        assertTrue(mineFile.createNewFile() && theirsFile.createNewFile());
        String both = "http://127.0.0.1/both.mp3", queued = "http://127.0.0.1/q.mp3";
        List<String> reports = new ArrayList<>();
        AudioCacheMap mine = new AudioCacheMap((url, path, ok) -> reports.add(url + " " + path + " " + ok));
        AudioCacheMap theirs = new AudioCacheMap(null);
        mine.setPath(both, mineFile.getPath());
        mine.setFlag(both, true);
        mine.setItemState(queued, CacheItem.ItemState.QUEUED);
        theirs.setPath(both, theirsFile.getPath());
        theirs.setPath(queued, "/files/audio/q.mp3");
        theirs.setFlag(both, true);
        theirs.setFlag(queued, true);
        mine.mergeFrom(theirs);
        assertEquals(mineFile.getPath(), mine.getPath(both));
        assertTrue(mineFile.exists());
        assertFalse(theirsFile.exists());
        // Exactly one report is expected: the shared URL, the path of the file that was deleted,
        // and true.
        assertEquals(asList(both + " " + theirsFile.getPath() + " true"), reports);
        assertEquals("/files/audio/q.mp3", mine.getPath(queued)); // not downloaded here: theirs taken
    }
}
