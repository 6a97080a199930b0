/*
 * Watches a channel's audio after playback starts and, through a Host callback interface,
 * escalates from cheap fixes to reopening the channel. begin() starts a main-thread tick every
 * TICK_MS; each step() reads a Snapshot from VLC track lists and reflective stats. It feeds the
 * Snapshot to AudioWatch (non-live) or AudioStartWatch (live) and carries out the returned action.
 * Once a start check ends healthy, AudioDropWatch watches for mid-stream loss. Whichever recovery
 * got the audio working is remembered per channel or per device in onHealthy(). reset() and
 * begin() must run before a new attempt so counters and flags start fresh.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;

import org.videolan.libvlc.MediaPlayer;

/**
 * Vigilante del audio de cada canal.
 *
 * Se separan dos estados porque no son el mismo problema:
 * - Hasta oír audio, el canal está en probatoria de arranque.
 * - Después de oír audio, si se queda en silencio se trata como pérdida: primero se
 *   reactiva la pista y, si no basta, se recarga el canal.
 */
final class AudioGuard {
    /**
     * Pause between ticks; each step posts the next one only after it finishes, so ticks drift
     * slightly later than exact multiples of 1500 ms.
     */
    private static final long TICK_MS = 1500;
    /**
     * The one-time track diagnostic for non-live channels goes out on the first tick at least 3000
     * ms after begin(), normally the second tick.
     */
    private static final long DIAGNOSE_MS = 3000;
    private static final long DIAGNOSE_LIVE_MS = 1500; // a los live se les da menos tiempo de probatoria
    /**
     * applyLanguage() runs only once this much time has passed since begin(), so VLC has had time
     * to list tracks.
     */
    private static final long LANGUAGE_MIN_MS = 800;
    /**
     * When there is a single track or no active track, language handling keeps retrying on every
     * tick until this deadline, so tracks that appear late can still be handled.
     */
    private static final long LANGUAGE_DEADLINE_MS = 6_000;

    /**
     * Everything that changes the player or the channel goes through this callback interface; the
     * reopen* calls rebuild playback, and this class does not post further ticks itself after
     * calling them.
     */
    interface Host {
        Context context();
        MediaPlayer player();
        boolean alive();                 // reproductor vigente y pantalla en uso
        boolean live();
        String channelKey();
        boolean tolerantActive();        // modo tolerante ya vigente → no repetir el reintento
        boolean canFlipFormat();
        boolean usingTs();
        String audioOutput();
        boolean muted();
        void applyVolume();              // vuelve a aplicar el volumen
        void reopenSame();               // recarga el canal como si se volviera a entrar
        void reopenTolerant();           // recarga el canal con el perfil tolerante de relojes
        void reopenWithOtherFormat();    // HLS ↔ MPEG-TS y recarga
        void reopenWithLiveCache(int ms);// live en silencio: sube el caché y recarga
        void reopenWithAudioTrack(int id);
        void reopenWithAudioOutput(String outputName);
        void note(String message);       // línea de diagnóstico
        void tell(String message);       // aviso corto al usuario
    }

    private final Host host;
    /**
     * Bound to the main looper, so step(), the tick chain and softRecover's delayed restore all
     * run on the main thread and share the fields below without locking.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final AudioWatch watch = new AudioWatch();
    private final AudioDropWatch drop = new AudioDropWatch();
    private final AudioStartWatch start = new AudioStartWatch();
    /**
     * Set once a language decision is final, so applyLanguage() stops being retried on later
     * ticks.
     */
    private boolean languageDone;
    private boolean diagnosed;
    private boolean tolerantReopened; // el último auto-recargado usó RELOJ TOLERANTE
    private boolean formatSwitched;   // el último auto-recargado cambió HLS ↔ MPEG-TS
    private int cacheSwitchedTo;      // caché (ms) del último auto-recargado live
    private boolean switchedOutput;   // el último auto-recargado cambió la salida de audio
    /**
     * Normalized output names already tried in this start attempt (null is stored as the empty
     * default). It feeds AudioOutputCompat.next() so that each output is tried at most once until
     * reset() clears the set.
     */
    private final HashSet<String> triedOutputs = new HashSet<>();
    /**
     * Timestamp from uptimeMillis, which changes to the wall clock do not affect; every deadline
     * in this class is measured from it.
     */
    private long beganAt;

    AudioGuard(Host host) {
        this.host = host;
    }

    /**
     * Clears all per-attempt state and cancels the pending tick. Note that formatSwitched,
     * cacheSwitchedTo and switchedOutput are reset here but not in begin(), so only a begin()
     * without reset() lets them reach onHealthy() after a reopen.
     */
    void reset() {
        ui.removeCallbacks(tick);
        watch.reset();
        drop.reset();
        start.reset();
        languageDone = false;
        diagnosed = false;
        switchedOutput = false;
        cacheSwitchedTo = 0;
        formatSwitched = false;
        triedOutputs.clear();
        // tolerantReopened se conserva entre recargas para poder recordarlo al sonar
    }

    /**
     * Starts a new watch cycle. The pending tick is removed first so that calling begin() twice
     * does not run two tick chains at once.
     */
    void begin() {
        ui.removeCallbacks(tick);
        beganAt = SystemClock.uptimeMillis();
        watch.begin(beganAt);
        start.begin(beganAt);
        drop.begin(beganAt);
        diagnosed = false;
        languageDone = false;
        ui.postDelayed(tick, TICK_MS);
    }

    /**
     * Cancels only the tick chain; a restore already posted by softRecover() still runs and relies
     * on its own alive() check.
     */
    void stop() {
        ui.removeCallbacks(tick);
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() { step(); }
    };

    /**
     * One polling step. For a non-live channel it handles language, then the AudioWatch start
     * check, then, once that check is healthy, drop detection. A tick is posted again only while a
     * check is still running or audio is healthy.
     */
    private void step() {
        MediaPlayer p = host.player();
        // A missing or inactive player ends the chain because nothing is posted again; polling
        // resumes only on the next begin().
        if (p == null || !host.alive()) return;
        long now = SystemClock.uptimeMillis();
        // Los live tienen su propia probatoria de arranque.
        if (host.live()) {
            liveStep(p, now);
            return;
        }

        // 0) Idioma: aplazado hasta tener datos.
        if (!languageDone && now - beganAt >= LANGUAGE_MIN_MS) applyLanguage(p, now);

        // The same snapshot drives the watch decision, the diagnostic line and dropStep(), so all
        // three see one consistent reading per tick.
        AudioWatch.Snapshot snap = snapshot(p);

        // 1) Probatoria de arranque y un solo diagnóstico por arranque.
        AudioWatch.Action action = watch.tick(now, snap);
        if (!diagnosed && now - beganAt >= DIAGNOSE_MS) {
            diagnosed = true;
            host.note(describe(p, snap));
        }
        switch (action.kind) {
            case AudioWatch.REAPPLY_VOLUME:
                host.note("sin sonido: se vuelve a aplicar el volumen");
                host.applyVolume();
                break;
            case AudioWatch.SELECT_TRACK:
                host.note("se elige la pista de audio " + action.value);
                // Any failure from setAudioTrack is swallowed; applyVolume() still runs so the
                // volume is applied to the track that is now selected.
                try { p.setAudioTrack(action.value); } catch (Throwable ignored) {}
                host.applyVolume();
                break;
            // Every reopen case returns without posting a tick: the host rebuilds playback, and
            // watching starts again only when begin() is called.
            case AudioWatch.REOPEN_SILENT:
                reopenTolerant(p, snap, "sin sonido");
                return;
            case AudioWatch.GIVE_UP:
                // A value of -2 means no audio track at all, which is only logged; other values
                // are reasons passed on to giveUp(), which also warns the user.
                if (action.value == -2) {
                    host.note("el canal no trae ninguna pista de audio");
                } else {
                    giveUp(p, snap, action.value);
                }
                break;
            case AudioWatch.HEALTHY:
                onHealthy();
                break;
            case AudioWatch.REOPEN_NOT_STARTED:
                reopenTolerant(p, snap, "sin sonido");
                return;
            case AudioWatch.REOPEN_LATE:
            case AudioWatch.REOPEN_UNDECODED:
                // Buffers dropped for arriving late come first in the message; when none were
                // lost, the reason given is that nothing is being decoded.
                reopenTolerant(p, snap, snap.lostAudio > 0
                        ? "VLC descartó " + snap.lostAudio + " buffers de audio por llegar tarde"
                        : "no se decodifica audio");
                return;
            default:
                break; // seguir probando
        }
        // While the start check is still running, keep polling. If it finished but not healthy
        // (for example after GIVE_UP), no tick is posted and watching stops.
        if (!watch.finished()) {
            ui.postDelayed(tick, TICK_MS);
            return;
        }
        // 2) Ya probó audible: vigilar si después se pierde.
        if (watch.isHealthy()) {
            dropStep(p, now, snap);
            ui.postDelayed(tick, TICK_MS);
        }
    }

    /**
     * Live version of step(). It uses a shorter diagnostic delay, and AudioStartWatch can also try
     * another format, another audio output or a bigger cache before giving up.
     */
    private void liveStep(MediaPlayer p, long now) {
        if (!languageDone && now - beganAt >= LANGUAGE_MIN_MS) applyLanguage(p, now);
        AudioWatch.Snapshot snap = snapshot(p);
        if (!diagnosed && now - beganAt >= DIAGNOSE_LIVE_MS) {
            diagnosed = true;
            host.note(describe(p, snap));
        }
        // The start check runs until AudioStartWatch reports it has finished; after that, only a
        // healthy result leads to drop watching below.
        if (!start.finished()) {
            // The current output is marked as tried before asking for the next one. Example:
            // current "audiotrack" and tried {"audiotrack"} gives next "opensles", so
            // nextOutputAvailable is true.
            triedOutputs.add(AudioOutputCompat.norm(host.audioOutput()));
            boolean nextOutputAvailable = AudioOutputCompat.next(host.audioOutput(), triedOutputs) != null;
            // When the channel reports no tracks, -1 is passed as the first track id.
            AudioStartWatch.Action action = start.tick(now, snap.muted, snap.statsAlive,
                    snap.playedBuffers, snap.decodedAudio, snap.trackIds.length, snap.currentTrack,
                    snap.trackIds.length > 0 ? snap.trackIds[0] : -1,
                    host.canFlipFormat(), nextOutputAvailable);
            switch (action.kind) {
                case AudioStartWatch.REAPPLY_VOLUME:
                    host.note("sin sonido: se vuelve a aplicar el volumen");
                    host.applyVolume();
                    break;
                case AudioStartWatch.SELECT_TRACK:
                    host.note("se elige la pista de audio " + action.value);
                    try { p.setAudioTrack(action.value); } catch (Throwable ignored) {}
                    host.applyVolume();
                    break;
                case AudioStartWatch.TOGGLE_TRACK:
                    host.note("sin sonido: se reactiva la pista de audio (sin recargar)");
                    softRecover(p);
                    break;
                // formatSwitched is set before reopening so that, if the other format later
                // sounds, onHealthy() pins it for this channel.
                case AudioStartWatch.REOPEN_OTHER_FORMAT:
                    host.note("sin sonido: se prueba el otro formato del canal ("
                            + (host.usingTs() ? "HLS" : "MPEG-TS") + ")");
                    formatSwitched = true;
                    host.reopenWithOtherFormat();
                    return;
                // The next output is worked out again here because triedOutputs may have changed.
                // If none is left, the case just breaks and polling goes on.
                case AudioStartWatch.REOPEN_OTHER_OUTPUT:
                    String next = AudioOutputCompat.next(host.audioOutput(), triedOutputs);
                    if (next != null) {
                        triedOutputs.add(next);
                        switchedOutput = true;
                        host.note("sin sonido: se prueba otra salida de audio (" + AudioOutputCompat.label(next) + ")");
                        host.reopenWithAudioOutput(next);
                        return;
                    }
                    break;
                // The cache value chosen by AudioStartWatch is kept so onHealthy() can store it
                // for the channel if audio comes back.
                case AudioStartWatch.REOPEN_MORE_CACHE:
                    cacheSwitchedTo = action.value;
                    host.note("sin sonido: se reabre el canal con más búfer (" + action.value + " ms)");
                    host.reopenWithLiveCache(action.value);
                    return;
                case AudioStartWatch.GIVE_UP:
                    if (action.value == -2) {
                        host.note("el canal no trae ninguna pista de audio");
                    } else {
                        giveUp(p, snap, action.value);
                    }
                    break;
                case AudioStartWatch.HEALTHY:
                    onHealthy();
                    break;
                default:
                    break;
            }
            // Keep polling while the check runs, or after a healthy result so drop watching can
            // begin; a finished unhealthy check ends polling.
            if (!start.finished() || start.isHealthy()) ui.postDelayed(tick, TICK_MS);
            return;
        }
        if (start.isHealthy()) {
            dropStep(p, now, snap);
            ui.postDelayed(tick, TICK_MS);
        }
    }

    /**
     * Called once audio is confirmed. Each flag left by the last automatic reopen is turned into a
     * lasting setting, so later openings start with the fix that worked and skip the escalation.
     */
    private void onHealthy() {
        host.note("el audio suena con normalidad");
        if (tolerantReopened) {
            // El perfil tolerante rescató el canal: recordarlo para la próxima apertura,
            // si no, se repetiría recarga + auto-tolerante cada vez que se entra.
            tolerantReopened = false;
            AudioProfile.remember(host.context(), host.channelKey());
            host.note("con el perfil tolerante este canal sí suena: se recuerda y abrirá así desde ahora (sin recargar)");
        }
        // usingTs() now reflects the format that actually played, so that format is the one
        // pinned.
        if (formatSwitched) {
            formatSwitched = false;
            LiveFormat.pin(host.context(), host.channelKey(),
                    host.usingTs() ? LiveFormat.TS : LiveFormat.HLS);
            host.note("en " + (host.usingTs() ? "MPEG-TS" : "HLS")
                    + " este canal sí suena: se recuerda para este canal");
        }
        // Cleared only after it has been stored and logged, because both use the value.
        if (cacheSwitchedTo > 0) {
            DecodeCompat.rememberLiveCache(host.context(), host.channelKey(), cacheSwitchedTo);
            host.note("con búfer de " + cacheSwitchedTo + " ms este canal sí suena: se recuerda para este canal");
            cacheSwitchedTo = 0;
        }
        // The working output is read back from the host instead of from triedOutputs, so the
        // output actually in use is the one stored.
        if (switchedOutput) {
            switchedOutput = false;
            String winner = AudioOutputCompat.norm(host.audioOutput());
            // With mode() returning AUTO as shown, this branch always runs; remember() also checks
            // the mode on its own.
            if (AudioOutputCompat.mode(host.context()) == AudioOutputCompat.AUTO) {
                AudioOutputCompat.remember(host.context(), winner);
                host.note("la salida de audio " + AudioOutputCompat.label(winner)
                        + " funciona en este dispositivo: se usará desde ahora");
            }
        }
    }

    /**
     * Mid-stream loss check fed by the played-buffer counter. When there are no stats or the host
     * is muted, the counter cannot show silence, so drop.hold() takes the reading instead of a
     * tick.
     */
    private void dropStep(MediaPlayer p, long now, AudioWatch.Snapshot snap) {
        if (!snap.statsAlive || host.muted()) {
            drop.hold(now, snap.playedBuffers);
            return;
        }
        boolean playing = false;
        try { playing = p.isPlaying(); } catch (Throwable ignored) {}
        // From the shown cases: 1 re-enables the track without reopening, 2 reopens, 3 means audio
        // came back and 4 means giving up after MAX_REOPENS reopens.
        switch (drop.tick(now, snap.playedBuffers, playing)) {
            case 1:
                host.note("el audio se perdió a mitad del canal (sin sonido hace "
                        + (drop.silentMs(now) / 1000) + " s): se reactiva la pista, sin recargar");
                softRecover(p);
                break;
            case 2:
                // If the tolerant profile is already active, the next attempt is a normal-clock
                // reopen; skipOnce keeps the stored tolerant profile from being applied to that
                // one reopen.
                if (host.tolerantActive()) {
                    AudioProfile.skipOnce(host.channelKey()); // este reintento no es tolerante: ya lo está
                    host.note("el audio no volvió con la pista reactivada: se recarga el canal con el reloj normal del flujo "
                            + "(recarga " + drop.reopens() + " de " + AudioDropWatch.MAX_REOPENS + ")");
                    host.reopenSame();   // reabrir con reloj normal es la siguiente hipótesis
                } else {
                    host.note("el audio no volvió con la pista reactivada: se recarga el canal con el perfil tolerante "
                            + "(recarga " + drop.reopens() + " de " + AudioDropWatch.MAX_REOPENS + ")");
                    host.reopenTolerant();
                }
                break;
            // Only here is the user also warned; the other cases just log.
            case 4:
                host.note("el audio se perdió y no volvió ni recargando el canal "
                        + AudioDropWatch.MAX_REOPENS + " veces: se deja de insistir");
                host.tell("El audio de este canal se perdió. Cambia de canal y vuelve para reintentar.");
                break;
            case 3:
                host.note("el audio volvió a sonar");
                break;
            default:
                break;
        }
    }

    /**
     * Reactiva la pista SIN tocar la posición del búfer: setAudioTrack(-1) y,
     * 300 ms después, la pista que estaba elegida.
     */
    private void softRecover(MediaPlayer p) {
        // Track to restore after the toggle: the current one or, if none is selected, the first
        // active track. If neither exists it stays negative and only the volume is reapplied.
        int track = VideoGate.trackId(p, "getAudioTrack");
        if (track < 0) {
            // Sin pista elegida: se usa la primera activa.
            ArrayList<AudioTracks.Entry> tracks = AudioTracks.list(p);
            for (AudioTracks.Entry e : tracks) {
                if (!e.disabled()) { track = e.id; break; }
            }
        }
        // Turning the track off with -1 and back on 300 ms later re-enables audio without seeking
        // or reopening, so buffered media is kept.
        try { p.setAudioTrack(-1); } catch (Throwable ignored) {}
        final int restore = track;
        // The delayed restore reads host.player() again because the player may have been replaced
        // or stopped during the 300 ms.
        ui.postDelayed(new Runnable() {
            @Override public void run() {
                MediaPlayer cur = host.player();
                if (cur == null || !host.alive()) return;
                if (restore >= 0) {
                    try { cur.setAudioTrack(restore); } catch (Throwable ignored) {}
                }
                host.applyVolume();
            }
        }, 300);
    }

    /** Reabre el canal una vez con el perfil tolerante; si ya lo usa, se rinde. */
    private void reopenTolerant(MediaPlayer p, AudioWatch.Snapshot snap, String motivo) {
        // A second tolerant reopen is pointless, so this ends in giveUp with reason -4, which
        // tells the user the channel is not delivering usable audio.
        if (host.tolerantActive()) {
            host.note(motivo + ": el canal ya usa el perfil tolerante de audio; no se recarga");
            giveUp(p, snap, -4);
            return;
        }
        // Set before the reopen so the later onHealthy() can remember the tolerant profile for
        // this channel; reset() keeps this flag.
        tolerantReopened = true;
        host.note(motivo + ": se reabre el canal UNA vez con el perfil tolerante "
                + "(sin confiar en el reloj PCR del flujo y sin estirar el audio)");
        host.reopenTolerant();
    }

    // ---- Idioma ----

    private void applyLanguage(MediaPlayer p, long now) {
        // Disabled entries are dropped before counting, so a disabled placeholder entry does not
        // make one real track count as two.
        ArrayList<AudioTracks.Entry> tracks = AudioTracks.list(p);
        // Solo cuentan las pistas activas.
        ArrayList<AudioTracks.Entry> loaded = new ArrayList<>();
        for (AudioTracks.Entry e : tracks) if (!e.disabled()) loaded.add(e);
        int current = VideoGate.trackId(p, "getAudioTrack");

        // With one active track, the decision is final only for live channels, when audio is off
        // (which is fixed right away), or after the deadline. Example: non-live, track 3 selected,
        // 2000 ms in, gives not done, so it is checked again next tick in case a second language
        // shows up.
        if (loaded.size() == 1) {
            languageDone = host.live() || current == -1 || now - beganAt >= LANGUAGE_DEADLINE_MS;
            // Una sola pista: si el audio está desactivado se activa.
            if (current == -1) {
                host.note("el audio estaba desactivado y el canal trae 1 pista: se activa la pista "
                        + loaded.get(0).id + " «" + loaded.get(0).label(0) + "»");
                try { p.setAudioTrack(loaded.get(0).id); } catch (Throwable ignored) {}
                host.applyVolume();
            }
            return;
        }
        // Two or more tracks settle the decision at once, whichever track ends up selected.
        if (loaded.size() >= 2) {
            languageDone = true;
            int n = loaded.size();
            int[] ids = new int[n];
            String[] names = new String[n];
            String[] langs = new String[n];
            for (int i = 0; i < n; i++) {
                ids[i] = loaded.get(i).id;
                names[i] = loaded.get(i).name;
                langs[i] = loaded.get(i).lang;
            }
            // La preferida (la elegida antes o en español); si no hay y el audio
            // está desactivado, la primera.
            int target = AudioPreference.pick(ids, names, langs, current, AudioPreference.saved(host.context(), host.channelKey()));
            // Audio switched off with no preference means nothing would play, so the first active
            // track is forced.
            if (target < 0 && current == -1) target = ids[0];
            if (target < 0) {
                host.note("el canal trae " + n + " pistas de audio: la que suena ya es la preferida "
                        + "(o no hay española)");
                return;
            }
            AudioTracks.Entry picked = AudioTracks.byId(loaded, target);
            host.note("el canal trae " + n + " pistas de audio: se elige la " + target
                    + (picked == null ? "" : " «" + picked.label(0) + "»")
                    + " (español por defecto o la que elegiste antes)");
            try { p.setAudioTrack(target); } catch (Throwable ignored) {}
            host.applyVolume();
            return;
        }
        // With no active tracks, retrying stops only at the deadline, so tracks that load late are
        // still caught before then.
        if (now - beganAt >= LANGUAGE_DEADLINE_MS) languageDone = true; // sin pistas cargadas no hay nada que mover
    }

    /**
     * Final stop for a start check: logs the VLC audio detail with a reason and shows the user one
     * of two hints. -4 and -3 have their own text; any other value is logged as unknown and gets
     * the generic hint.
     */
    private void giveUp(MediaPlayer p, AudioWatch.Snapshot snap, int motivo) {
        String m;
        if (motivo == -4) m = "no se decodifica audio";
        else if (motivo == -3) m = "ninguna salida lo reprodujo";
        else m = "desconocido";
        host.note("no se pudo recuperar el audio de este canal (" + TrackInfo.audioDetail(p)
                + "; motivo " + m + ")");
        host.tell(motivo == -4
                ? "Este canal no está entregando audio utilizable. Prueba otra vez en un momento o elige otra versión del canal."
                : "No se pudo recuperar el audio de este canal en este dispositivo. Prueba la «Pista de audio» en las opciones u otra versión del canal.");
    }

    // ---- Estado leído de VLC ----

    private AudioWatch.Snapshot snapshot(MediaPlayer p) {
        // Only tracks with a non-negative id are kept, so the disable entry with id -1 is never
        // counted as a track.
        ArrayList<Integer> ids = new ArrayList<>();
        int current = -1;
        try {
            MediaPlayer.TrackDescription[] tracks = p.getAudioTracks();
            if (tracks != null) {
                for (MediaPlayer.TrackDescription t : tracks) {
                    if (t != null && t.id >= 0) ids.add(t.id);
                }
            }
            current = VideoGate.trackId(p, "getAudioTrack");
        } catch (Throwable ignored) {}
        // When trackId reports Integer.MIN_VALUE, the first listed id is used in its place, or -1
        // if there are no tracks.
        if (current == Integer.MIN_VALUE) current = ids.isEmpty() ? -1 : ids.get(0);
        int[] idArray = new int[ids.size()];
        for (int i = 0; i < idArray.length; i++) idArray[i] = ids.get(i);
        long[] media = stats(p);
        // The second argument is true only when stats could be read and show video decoded or
        // displayed; with no stats, every counter is 0.
        return new AudioWatch.Snapshot(host.muted(),
                media != null && media[0] == 1,
                media == null ? 0 : media[1],
                media == null ? 0 : media[2],
                current, idArray, TrackInfo.audioChannels(p),
                media == null ? 0 : media[3],
                host.canFlipFormat());
    }

    /**
     * Builds the single diagnostic line. stats() is read again here for the stream error counts,
     * so those may be slightly newer than the snapshot's counters.
     */
    private String describe(MediaPlayer p, AudioWatch.Snapshot snap) {
        StringBuilder b = new StringBuilder("pistas de audio: ");
        try {
            boolean any = false;
            for (AudioTracks.Entry e : AudioTracks.list(p)) {
                if (e.disabled()) continue;
                b.append(any ? ", " : "")
                        .append(e.id).append(" «").append(e.name).append("»");
                if (!e.lang.isEmpty()) b.append(" idioma ").append(e.lang);
                if (!e.codec.isEmpty()) b.append(" ").append(TrackInfo.codecName(e.codec, false));
                any = true;
            }
            if (!any) b.append("ninguna");
        } catch (Throwable t) {
            b.append("no se pudo leer");
        }
        b.append("; audio ").append(TrackInfo.audioDetail(p));
        b.append("; salida de audio ").append(AudioOutputCompat.label(host.audioOutput()));
        b.append("; elegida ").append(snap.currentTrack);
        b.append("; estadísticas ").append(snap.statsAlive ? "sí" : "no");
        b.append(" (audio decodificado ").append(snap.decodedAudio);
        b.append(", buffers reproducidos ").append(snap.playedBuffers);
        b.append(", perdidos por tarde ").append(snap.lostAudio).append(")");
        long[] st = stats(p);
        if (st != null) {
            b.append("; flujo: paquetes corruptos ").append(st[4]);
            b.append(", discontinuidades ").append(st[5]);
        }
        b.append("; pistas de subtítulos ").append(TrackInfo.spuCount(p));
        return b.toString();
    }

    /**
     * getStats() de LibVLC por reflexión.
     * Devuelve { hay vídeo, audio decodificado, buffers de audio reproducidos,
     * audio perdido por tarde, paquetes corruptos, discontinuidades }, todo 0
     * en vez de -1 para facilitar las comparaciones; null si no hay estadísticas.
     */
    static long[] stats(Object player) {
        // Declared outside the try so that finally can release the media object, whether the read
        // works, returns early or throws.
        Object media = null;
        try {
            media = player.getClass().getMethod("getMedia").invoke(player);
            if (media == null) return null;
            Object s = media.getClass().getMethod("getStats").invoke(media);
            if (s == null) return null;
            // Hay vídeo si se decodifica O se dibuja.
            long video = Math.max(numberField(s, "decodedVideo"), numberField(s, "displayedPictures"));
            return new long[] {
                    video > 0 ? 1 : 0,
                    Math.max(0, numberField(s, "decodedAudio")),
                    Math.max(0, numberField(s, "playedAbuffers")),
                    Math.max(0, numberField(s, "lostAbuffers")),
                    Math.max(0, numberField(s, "demuxCorrupted")),
                    Math.max(0, numberField(s, "demuxDiscontinuity"))
            };
        } catch (Throwable t) {
            return null;
        } finally {
            // Runs on every path, including the early null returns, where media may still be null.
            TrackInfo.release(media);
        }
    }

    /**
     * Reads a counter by name, either as a public field or a private one; -1 means the field is
     * missing, not a Number, or could not be read.
     */
    private static long numberField(Object holder, String name) {
        try {
            Field f = null;
            try {
                // A public field, possibly inherited, is looked up first; only if that fails does
                // the code fall back to a field declared on the class itself.
                f = holder.getClass().getField(name);
            } catch (Throwable ignored) {}
            if (f == null) {
                // getDeclaredField only looks at this exact class, and setAccessible is needed
                // there because the field may be private.
                f = holder.getClass().getDeclaredField(name);
                f.setAccessible(true);
            }
            Object v = f.get(holder);
            // Boxed values of any numeric type are widened to long; any other value gives -1 like
            // a missing field.
            return v instanceof Number ? ((Number) v).longValue() : -1;
        } catch (Throwable t) {
            return -1;
        }
    }
}
