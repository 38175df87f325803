import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

import org.junit.Test;

public class DataBankTest {
   // One bank: M modules of w x h, one palette of two colours, pixels all index 1.
   static void writeBank(DataOutputStream out, int modules, int w, int h) throws Exception {
      out.writeShort(modules);
      for (int m = 0; m < modules; ++m) {
         out.writeByte(w);
         out.writeByte(h);
      }
      out.writeByte(1);
      out.writeByte(2);
      out.writeInt(0);
      out.writeInt(0xffffffff);
      for (int m = 0; m < modules; ++m) {
         for (int i = 0; i < w * h; ++i) {
            out.writeByte(1);
         }
      }
   }

   // /f holds two font banks back to back: each load reads exactly its own bank.
   @Test
   public void banksBackToBackLoadExactly() throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      writeBank(out, 3, 4, 7);
      writeBank(out, 2, 5, 9);
      out.writeByte(42);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
      DataBank first = new DataBank();
      DataBank second = new DataBank();
      first.load(in);
      second.load(in);
      assertEquals(3, first.glyphCount);
      assertEquals(4, first.glyphWidth(2, -1));
      assertEquals(2, second.glyphCount);
      assertEquals(5, second.glyphWidth(1, -1));
      assertEquals(42, in.readByte());
   }

   // A cut-off bank throws and leaves the bank empty; text code still asks it for widths and palettes.
   @Test
   public void failedLoadLeavesAnEmptyBankThatTextCanUse() throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      writeBank(new DataOutputStream(bytes), 3, 4, 7);
      byte[] cut = new byte[bytes.size() - 5];
      System.arraycopy(bytes.toByteArray(), 0, cut, 0, cut.length);
      DataBank bank = new DataBank();
      try {
         bank.load(new DataInputStream(new ByteArrayInputStream(cut)));
      } catch (EOFException expected) {
      }
      bank.setPalette(4);
      assertEquals(0, bank.glyphCount);
      assertEquals(0, bank.glyphWidth(65, -1));
      DataBank missing = new DataBank();
      missing.load("/no-such-resource.gli");
      assertEquals(0, missing.glyphCount);
   }
}
