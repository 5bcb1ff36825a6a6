import java.util.Collections;
import java.util.List;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * Test stand-in for the phone's sound device: a MIDI receiver that takes every message and plays
 * nothing. The test JVM has no audio line, so without it every MMAPI player fails to open; named
 * as the default receiver in the surefire argLine, it lets players start and stop as on a phone.
 */
public class SilentMidiDevice extends MidiDeviceProvider {
    /**
     * MidiDevice.Info's constructor is protected, hence the empty anonymous subclass.
     */
    private static final MidiDevice.Info INFO = new MidiDevice.Info("Silent", "tests", "plays nothing", "1") {
    };
    private static final MidiDevice DEVICE = new Device();

    public MidiDevice.Info[] getDeviceInfo() {
        return new MidiDevice.Info[] {INFO};
    }

    /**
     * Every info asked for gets the same single device.
     */
    public MidiDevice getDevice(MidiDevice.Info info) {
        return DEVICE;
    }

    static class Device implements MidiDevice, Receiver {
        public Info getDeviceInfo() {
            return INFO;
        }

        public void open() {
        }

        public void close() {
        }

        public boolean isOpen() {
            // Always reported open, so open and close need do nothing.
            return true;
        }

        public long getMicrosecondPosition() {
            // -1 means the device keeps no time position.
            return -1;
        }

        public int getMaxReceivers() {
            // -1 allows any number of receivers. There are no transmitters, as the device only
            // takes messages.
            return -1;
        }

        public int getMaxTransmitters() {
            return 0;
        }

        public Receiver getReceiver() {
            // The device is its own receiver, shared by every caller.
            return this;
        }

        public List<Receiver> getReceivers() {
            return Collections.singletonList(this);
        }

        public Transmitter getTransmitter() {
            // There are no transmitters, so asking for one throws.
            throw new UnsupportedOperationException();
        }

        public List<Transmitter> getTransmitters() {
            return Collections.emptyList();
        }

        /**
         * Every message is dropped, so no sound is made.
         */
        public void send(MidiMessage message, long timeStamp) {
        }
    }
}
