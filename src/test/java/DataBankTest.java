import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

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
}
