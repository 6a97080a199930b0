/*
 * Drives AudioWatch and AudioDropWatch with hand-built times and snapshots, and checks which
 * action each tick returns. Each AudioWatch test calls begin() with a start time and then tick()
 * with rising times. It reads the kind and value of each returned action, and checks finished(),
 * isHealthy() and reset() afterwards. Times are plain numbers, so no real time passes. A second
 * begin() on the same watch shows what carries over from one round to the next.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AudioWatchTest {
    /**
     * Builds a snapshot with the first and last flags false and 2 in the seventh slot, so tests
     * vary only alive, the decoded and played counts, the current track, the ids and lost.
     */
    private static AudioWatch.Snapshot snap(boolean alive, long decoded, long played, int current, int[] ids, long lost) {
        return new AudioWatch.Snapshot(false, alive, decoded, played, current, ids, 2, lost, false);
    }

    /**
     * A single offered track, id 3, the one the watch is expected to select.
     */
    private static final int[] ONE = {3};

    @Test
    public void waitsPicksATrackAndClosesHealthyWhenAudioPlays() {
        AudioWatch w = new AudioWatch();
        w.begin(0);
        // At 1000 ms after begin(0), with no current track (-1), the watch still waits. At 1600 ms
        // it asks for track 3, the only id offered.
        assertEquals(AudioWatch.NONE, w.tick(1000, snap(true, 0, 0, -1, ONE, 0)).kind);
        AudioWatch.Action pick = w.tick(1600, snap(true, 0, 0, -1, ONE, 0));
        assertEquals(AudioWatch.SELECT_TRACK, pick.kind);
        assertEquals(3, pick.value);
        // Once track 3 is current and both counts rise, one tick returns NONE and the next returns
        // HEALTHY, which leaves the watch finished and healthy.
        assertEquals(AudioWatch.NONE, w.tick(1700, snap(true, 10, 10, 3, ONE, 0)).kind);
        assertEquals(AudioWatch.HEALTHY, w.tick(1800, snap(true, 20, 20, 3, ONE, 0)).kind);
        assertTrue(w.finished() && w.isHealthy());
    }

    @Test
    public void mutedRestartsTheWait() {
        AudioWatch w = new AudioWatch();
        w.begin(0);
        // With the first snapshot flag true, the 2000 ms tick returns NONE. The normal snapshot at
        // 3000 ms also returns NONE instead of an action, because the wait started over.
        assertEquals(AudioWatch.NONE, w.tick(2000, new AudioWatch.Snapshot(true, true, 0, 0, -1, ONE, 2, 0, false)).kind);
        assertEquals(AudioWatch.NONE, w.tick(3000, snap(true, 0, 0, -1, ONE, 0)).kind);
    }

    /** Decoded but silent: volume, then the one reopen, which survives begin() until reset(). */
    @Test
    public void silentAudioGetsVolumeThenOneReopenThenGivesUp() {
        AudioWatch w = new AudioWatch();
        w.begin(0);
        // Decoded rises while played stays at 5, with ticks 2300 ms apart. The sequence is NONE,
        // then volume at 4300, then a reopen at 6600.
        w.tick(2000, snap(true, 0, 5, 3, ONE, 0));
        assertEquals(AudioWatch.NONE, w.tick(3000, snap(true, 10, 5, 3, ONE, 0)).kind);
        assertEquals(AudioWatch.REAPPLY_VOLUME, w.tick(4300, snap(true, 20, 5, 3, ONE, 0)).kind);
        assertEquals(AudioWatch.REOPEN_SILENT, w.tick(6600, snap(true, 30, 5, 3, ONE, 0)).kind);
        // begin() again on the same watch keeps the reopen already spent. This round therefore
        // goes from volume straight to GIVE_UP with value -3.
        w.begin(7000);
        w.tick(9000, snap(true, 0, 5, 3, ONE, 0));
        assertEquals(AudioWatch.REAPPLY_VOLUME, w.tick(11300, snap(true, 10, 5, 3, ONE, 0)).kind);
        AudioWatch.Action give = w.tick(13600, snap(true, 20, 5, 3, ONE, 0));
        assertEquals(AudioWatch.GIVE_UP, give.kind);
        assertEquals(-3, give.value);
        assertTrue(w.finished());
        assertFalse(w.isHealthy());
        // reset() clears that spent reopen, so the next round reaches REOPEN_SILENT at 26600
        // again.
        w.reset();
        w.begin(20000);
        w.tick(22000, snap(true, 0, 5, 3, ONE, 0));
        w.tick(24300, snap(true, 10, 5, 3, ONE, 0));
        assertEquals(AudioWatch.REOPEN_SILENT, w.tick(26600, snap(true, 20, 5, 3, ONE, 0)).kind);
    }

    @Test
    public void reopenReasonFollowsWhatTheStatsSay() {
        // With lost at 4 and nothing decoded, the reopen is REOPEN_LATE. With lost at 0 it is
        // REOPEN_UNDECODED, and that watch gives up in its second round with value -4.
        AudioWatch late = new AudioWatch();
        late.begin(0);
        late.tick(2000, snap(true, 0, 5, 3, ONE, 4));
        late.tick(4300, snap(true, 0, 5, 3, ONE, 4));
        assertEquals(AudioWatch.REOPEN_LATE, late.tick(6600, snap(true, 0, 5, 3, ONE, 4)).kind);

        AudioWatch undecoded = new AudioWatch();
        undecoded.begin(0);
        undecoded.tick(2000, snap(true, 0, 5, 3, ONE, 0));
        undecoded.tick(4300, snap(true, 0, 5, 3, ONE, 0));
        assertEquals(AudioWatch.REOPEN_UNDECODED, undecoded.tick(6600, snap(true, 0, 5, 3, ONE, 0)).kind);
        undecoded.begin(7000);
        undecoded.tick(9000, snap(true, 0, 5, 3, ONE, 0));
        undecoded.tick(11300, snap(true, 0, 5, 3, ONE, 0));
        assertEquals(-4, undecoded.tick(13600, snap(true, 0, 5, 3, ONE, 0)).value);
    }

    @Test
    public void noTrackAtAllGivesUpWithoutReopening() {
        AudioWatch w = new AudioWatch();
        w.begin(0);
        // An empty id list ends in GIVE_UP with value -2 at the third tick, never in a reopen.
        w.tick(2000, snap(true, 0, 0, -1, new int[0], 0));
        w.tick(4300, snap(true, 0, 0, -1, new int[0], 0));
        AudioWatch.Action give = w.tick(6600, snap(true, 0, 0, -1, new int[0], 0));
        assertEquals(AudioWatch.GIVE_UP, give.kind);
        assertEquals(-2, give.value);
    }

    @Test
    public void playerWithoutStatsGetsVolumeThenOneReopenThenIsLeftAlone() {
        AudioWatch w = new AudioWatch();
        w.begin(0);
        // With alive false, the watch asks for volume at 2000 and REOPEN_NOT_STARTED at 4300. In
        // the next round the second tick returns NONE instead of a give-up, and isHealthy() stays
        // true.
        assertEquals(AudioWatch.REAPPLY_VOLUME, w.tick(2000, snap(false, 0, 0, 3, ONE, 0)).kind);
        assertEquals(AudioWatch.REOPEN_NOT_STARTED, w.tick(4300, snap(false, 0, 0, 3, ONE, 0)).kind);
        w.begin(5000);
        assertEquals(AudioWatch.REAPPLY_VOLUME, w.tick(7000, snap(false, 0, 0, 3, ONE, 0)).kind);
        assertEquals(AudioWatch.NONE, w.tick(9300, snap(false, 0, 0, 3, ONE, 0)).kind);
        assertTrue(w.isHealthy());
    }

    @Test
    public void lostAudioIsReactivatedThenReloadedUpToTheLimit() {
        AudioDropWatch d = new AudioDropWatch();
        d.begin(0);
        assertEquals(0, d.tick(0, 100, true));
        assertEquals(0, d.tick(1000, 200, true));
        assertEquals(0, d.tick(3000, 200, false));   // en pausa el silencio no cuenta
        assertEquals(0, d.tick(6000, 200, true));
        // With the count stuck at 200, code 1 comes at 7100, which is 1100 ms after playing
        // resumed at 6000.
        assertEquals(1, d.tick(7100, 200, true));
        assertEquals(3, d.tick(8000, 300, true));    // volvió tras reactivar la pista
        // Each round reloads: code 1 at 4100 ms, code 2 at 8200 ms. reopens() counts the rounds up
        // to MAX_REOPENS.
        for (int reload = 1; reload <= AudioDropWatch.MAX_REOPENS; reload++) {
            long t = reload * 100_000L;
            d.begin(t);
            d.tick(t, 300, true);
            assertEquals(1, d.tick(t + 4100, 300, true));
            assertEquals(2, d.tick(t + 8200, 300, true));
            assertEquals(reload, d.reopens());
        }
        d.begin(900_000);
        d.tick(900_000, 300, true);
        d.hold(903_000, 300);                          // silenciado: no cuenta
        assertEquals(0, d.tick(906_000, 300, true));
        // Once the limit is reached, the second step returns 4 instead of 2, and a later stuck
        // tick at 999_000 returns 0.
        assertEquals(1, d.tick(907_100, 300, true));
        assertEquals(4, d.tick(911_200, 300, true));
        assertEquals(0, d.tick(999_000, 300, true));
        // reset() brings the reload count back to 0.
        d.reset();
        assertEquals(0, d.reopens());
    }
}
