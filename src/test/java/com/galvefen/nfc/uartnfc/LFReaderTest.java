/*
 * Checks the static LFReader, which owns one TmpSerialPortUtil and passes bytes arriving on it to
 * the callback set most recently. Tests push incoming data with port.arrive and read outgoing
 * writes from port.sent, while two streams record what each callback received. setUp closes any
 * earlier port and restores the static default paths, because those fields outlive a single test.
 */
package com.galvefen.nfc.uartnfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.TmpSerialPortDataCallBack;
import com.android.TmpSerialPortUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class LFReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each callback appends the first size bytes of the delivered array to its own stream.
     */
    private final ByteArrayOutputStream first = new ByteArrayOutputStream();
    private final ByteArrayOutputStream second = new ByteArrayOutputStream();
    private final TmpSerialPortDataCallBack toFirst = (data, size) -> first.write(data, 0, size);
    private final TmpSerialPortDataCallBack toSecond = (data, size) -> second.write(data, 0, size);

    @Before
    public void setUp() {
        LFReader.deInitCardReader();
        LFReader.UART_NFC_PATH = "/dev/ttyS1";
        LFReader.UART_NFC_POWER = "/sys/class/gpio/gpio1191/value";
    }

    @Test
    public void carriesDataBothWaysUntilClosed() throws Exception {
        File power = folder.newFile("power");
        ShadowSystemProperties.override("ro.nuart.path", "/dev/ttyLF");
        ShadowSystemProperties.override("ro.nuart.power", power.getPath());
        // With both properties set, the one-argument init opens the property path at 9600 baud and
        // writes 1 to the property power file.
        LFReader.initCardReader(toFirst);
        TmpSerialPortUtil port = LFReader.serialPortUtil;
        assertTrue(port.open);
        assertEquals("/dev/ttyLF", port.path);
        assertEquals(9600, port.baudRate);
        assertEquals("1", Board.read(power));

        // Bytes arriving on the port reach the first callback unchanged.
        port.arrive(new byte[] {0x02, 0x11, 0x03});
        assertArrayEquals(new byte[] {0x02, 0x11, 0x03}, first.toByteArray());
        LFReader.sendData(new byte[] {0x55});
        assertArrayEquals(new byte[] {0x55}, port.sent.get(0));

        // After setDataCallBack only the new callback receives, and the first stream keeps its
        // three bytes.
        LFReader.setDataCallBack(toSecond);
        port.arrive(new byte[] {0x22});
        assertArrayEquals(new byte[] {0x22}, second.toByteArray());
        assertEquals(3, first.size());

        // Closing clears serialPortUtil and writes 0 to the power file.
        LFReader.deInitCardReader();
        assertFalse(port.open);
        assertNull(LFReader.serialPortUtil);
        assertEquals("0", Board.read(power));
        // A send after closing reaches no port; the old port still holds its one frame.
        LFReader.sendData(new byte[] {0x66});
        assertEquals(1, port.sent.size());
    }

    @Test
    public void keepsTheDefaultPathsWhenThePropertiesAreUnset() {
        // Without properties the default port and power path stay in use at the given 19200 baud.
        LFReader.initCardReader(19200, toFirst);
        assertEquals("/dev/ttyS1", LFReader.serialPortUtil.path);
        assertEquals(19200, LFReader.serialPortUtil.baudRate);
        assertEquals("/sys/class/gpio/gpio1191/value", LFReader.UART_NFC_POWER);
    }

    @Test
    public void usesGivenPathsWithoutTheProperties() throws Exception {
        File power = folder.newFile("power");
        ShadowSystemProperties.override("ro.nuart.path", "/dev/ttyLF");
        // Explicit port and power paths take priority over a set ro.nuart.path.
        LFReader.initCardReader("/dev/ttyS4", power.getPath(), 57600, toFirst);
        assertEquals("/dev/ttyS4", LFReader.serialPortUtil.path);
        assertEquals(57600, LFReader.serialPortUtil.baudRate);
        assertEquals("1", Board.read(power));
        LFReader.deInitCardReader();
        assertEquals("0", Board.read(power));
    }
}
