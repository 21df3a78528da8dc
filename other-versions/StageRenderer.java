/*
 * Keeps the shared 3D state for a course and a stage: one static Graphics3D, the screen size, and
 * static background, texture and figure slots that loadStage fills and unloadStage empties.
 * initialize must run before render does anything. loadCourse swaps in a Course, and render steps
 * that course while it reports itself not loaded, then draws the scrolling layer behind the 3D
 * output. Static helpers load .mbac figures and .bmp textures from the class path, with
 * GameBase.openResource as a fallback. Others rewrite 8-bit indexed BMP data and build fixed-point
 * AffineTrans values in which 4096 stands for 1.0.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageRenderer {
   public Course course;
   /**
    * One Graphics3D is shared by every instance; render binds it to the target Graphics, flushes,
    * then releases it each frame.
    */
   public static Graphics3D renderer = new Graphics3D();
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Set only by initialize; until then render draws nothing at all.
    */
   public boolean ready;
   public static Sprite background;
   public static Texture primaryTexture;
   public static Texture secondaryTexture;
   public static Figure primaryFigure;
   public static Figure secondaryFigure;
   /**
    * -1 means no stage is loaded; loadStage compares against it to skip reloading the same id.
    */
   public static int stageId = -1;

   public final void initialize(int width, int height) throws Exception {
      setScreenSize(width, height);
      this.ready = true;
   }

   private static void setScreenSize(int width, int height) {
      screenWidth = width;
      screenHeight = height;
   }

   /**
    * The old course is released first, so its resources are gone before the new Course is built at
    * the current screen size, which initialize must already have set.
    */
   public final void loadCourse(int index, byte[] data) throws Exception {
      this.unloadCourse();
      this.course = new Course(index, data, screenWidth, screenHeight);
   }

   public final void unloadCourse() {
      if (this.course != null) {
         this.course.release();
      }

      this.course = null;
      System.gc();
   }

   public final void render(Graphics graphics) throws Exception {
      if (this.ready) {
         // While loaded is false, each render call runs update once before drawing, so the scroll
         // layer keeps drawing during loading.
         if (this.course != null && !this.course.loaded) {
            this.course.update();
         }

         int offset;
         if (this.course != null && this.course.scrollLayer != null) {
            // the scrolling layer is tiled vertically so it always covers the screen
            offset = (int)(this.course.elapsed * 0.5F % 1.0F * (float)this.course.scrollLayer.height);
            this.course.scrollLayer.draw(graphics, 0, offset);
            this.course.scrollLayer.draw(graphics, 0, offset - this.course.scrollLayer.height);
            if ((offset += this.course.scrollLayer.height) < screenHeight) {
               this.course.scrollLayer.draw(graphics, 0, offset);
            }
         }

         // Course drawing must happen between bind and release; flush pushes the queued 3D output
         // to the Graphics before it is released.
         renderer.bind(graphics);
         if (this.course != null) {
            this.course.draw(renderer);
         }

         renderer.flush();
         renderer.release(graphics);
      }
   }

   /**
    * Any exception from release is swallowed.
    */
   public static void releaseGraphics(Graphics graphics) {
      try {
         renderer.release(graphics);
      } catch (Exception e) {
      }
   }

   /**
    * Returns null for a null name or when both the class path resource and GameBase.openResource
    * fail. The inner catch only switches source; the outer one turns the second failure into null.
    */
   public static Figure loadFigure(String name) {
      if (name == null) {
         return null;
      } else {
         try {
            try {
               return new Figure("/" + name + ".mbac");
            } catch (Exception e) {
               return new Figure(GameBase.openResource(name + ".mbac"));
            }
         } catch (Exception e) {
            return null;
         }
      }
   }

   /**
    * GameBase.prepare runs before the null check, so it is called even for a null name. forModel
    * goes straight to the Texture constructor, and lookup and failure handling match loadFigure,
    * with .bmp in place of .mbac.
    */
   public static Texture loadTexture(String name, boolean forModel) {
      GameBase.prepare();
      if (name == null) {
         return null;
      } else {
         try {
            Object unused = null;

            try {
               return new Texture("/" + name + ".bmp", forModel);
            } catch (Exception e) {
               return new Texture(GameBase.openResource(name + ".bmp"), forModel);
            }
         } catch (Exception e) {
            return null;
         }
      }
   }

   /**
    * Rescales an uncompressed 8-bit BMP with a 1078-byte header and palette by nearest-neighbour
    * sampling. Width and height are read as little-endian 16-bit values at offsets 18 and 22; if
    * both already match, the same array comes back without a copy. Otherwise the header and
    * palette are copied, the size fields are rewritten, and each output row is padded to a
    * multiple of four bytes.
    */
   public static byte[] resizeBitmap(byte[] bitmap, int width, int height) {
      int oldWidth = bitmap[19] & 255;
      oldWidth = oldWidth << 8 | bitmap[18] & 255;
      int oldHeight = bitmap[23] & 255;
      oldHeight = oldHeight << 8 | bitmap[22] & 255;
      if (oldWidth == width && oldHeight == height) {
         return bitmap;
      } else {
         // File size is the little-endian 32-bit value at offsets 2 to 5.
         int fileSize = bitmap[5] & 255;
         fileSize = fileSize << 8 | bitmap[4] & 255;
         fileSize = fileSize << 8 | bitmap[3] & 255;
         fileSize = fileSize << 8 | bitmap[2] & 255;
         int rowStride = width;
         // Rows are padded to four bytes: width 30 gives rowStride 32, while width 32 stays 32.
         if (width % 4 != 0) {
            rowStride = width + (4 - width % 4);
         }

         int sizeDelta = rowStride * height - oldWidth * oldHeight;
         int newSize = fileSize + sizeDelta;
         byte[] result = new byte[bitmap.length + sizeDelta];
         System.arraycopy(bitmap, 0, result, 0, 1078);
         result[19] = (byte)((width & '\uff00') >> 8);
         result[18] = (byte)(width & 255);
         result[23] = (byte)((height & '\uff00') >> 8);
         result[22] = (byte)(height & 255);
         // newSize is written back little-endian, low byte at offset 2.
         result[5] = (byte)((newSize & -16777216) >> 24);
         result[4] = (byte)((newSize & 16711680) >> 16);
         result[3] = (byte)((newSize & '\uff00') >> 8);
         result[2] = (byte)(newSize & 255);
         int column = 0;
         int row = 0;
         int unusedX = 0;
         int unusedY = 0;

         int pos;
         // nearest-neighbour sampling of the 8-bit pixel data after the 1078-byte header and palette
         for(pos = 1078; pos < newSize; ++pos) {
            // The source column is column * oldWidth / width, so shrinking 64 to 32 maps output
            // column 5 to source column 10; rows scale the same way.
            result[pos] = bitmap[1078 + column * oldWidth / width + row * oldHeight / height * oldWidth];
            if (++column >= width) {
               column = 0;
               ++row;
               // Skips the row padding: the decrement cancels the loop's increment before jumping
               // rowStride - width + 1 ahead. With width 30 and stride 32, the last pixel at 1107
               // is followed by 1110, the start of the next row.
               --pos;
               pos = pos + rowStride - width + 1;
            }
         }

         return result;
      }
   }

   /**
    * Converts data that Image.createImage can decode into an 8-bit indexed BMP. The header fills
    * bytes 0 to 53, a palette grows from offset 54 in four-byte blue, green, red, zero entries,
    * and padded pixel rows start at 1078. The RGB masks drop alpha, and each new colour takes the
    * next palette slot in order of first appearance.
    */
   public static byte[] encodeBitmap(byte[] data) throws Exception {
      Image image = Image.createImage(data, 0, data.length);
      int width = image.getWidth();
      int height = image.getHeight();
      int[] pixels = new int[width * height];
      image.getRGB(pixels, 0, width, 0, 0, width, height);
      int rowStride = width;
      if (width % 4 != 0) {
         rowStride = width + (4 - width % 4);
      }

      int fileSize = 1078 + rowStride * height;
      byte[] result = new byte[fileSize];
      result[0] = 66;
      result[1] = 77;
      result[2] = (byte)(fileSize & 255);
      result[3] = (byte)((fileSize & '\uff00') >> 8);
      result[4] = (byte)((fileSize & 16711680) >> 16);
      result[5] = (byte)((fileSize & -16777216) >> 24);
      // Offsets 10 and 11 give the pixel data offset 4 * 256 + 54 = 1078. Offset 14 holds the
      // 40-byte info header size, 26 one plane and 28 eight bits per pixel.
      result[10] = 54;
      result[11] = 4;
      result[14] = 40;
      result[18] = (byte)(width & 255);
      result[19] = (byte)((width & '\uff00') >> 8);
      result[22] = (byte)(height & 255);
      result[23] = (byte)((height & '\uff00') >> 8);
      result[26] = 1;
      result[28] = 8;
      // paletteEnd marks the first free palette byte, so the search below scans only the entries
      // already written.
      int paletteEnd = 54;
      // bitmap rows are stored bottom-up
      int rowStart = result.length - rowStride;
      int column = 0;

      for(int index = 0; index < pixels.length; ++index) {
         byte red = (byte)((pixels[index] & 16711680) >> 16);
         byte green = (byte)((pixels[index] & '\uff00') >> 8);
         byte blue = (byte)(pixels[index] & 255);
         boolean found = false;

         int entry;
         for(entry = 54; entry < paletteEnd; entry += 4) {
            if (blue == result[entry] && green == result[entry + 1] && red == result[entry + 2]) {
               // The palette index is the entry's byte offset divided by four: entry 62 gives (62
               // - 54) >> 2 = 2.
               result[rowStart + column] = (byte)(entry - 54 >> 2);
               found = true;
               break;
            }
         }

         if (!found) {
            result[paletteEnd] = blue;
            result[paletteEnd + 1] = green;
            result[paletteEnd + 2] = red;
            result[rowStart + column] = (byte)(paletteEnd - 54 >> 2);
            paletteEnd += 4;
         }

         // After width pixels, rowStart steps back one padded row; the padding bytes are never
         // written and stay zero.
         if (++column >= width) {
            column = 0;
            rowStart -= rowStride;
         }
      }

      return result;
   }

   /**
    * Does nothing when id is already loaded. Otherwise everything is unloaded first, stageId is
    * set before loading, and ids 0 to 2 load their assets. An exception is swallowed, leaving
    * stageId set with whatever loaded before it; unknown ids leave all slots empty.
    */
   public static void loadStage(int id) {
      try {
         if (id == stageId) {
            return;
         }

         unloadStage();
         stageId = id;
         switch(stageId) {
         case 0:
            background = new Sprite("e1_bg");
            primaryTexture = loadTexture("env1_side", true);
            primaryFigure = loadFigure("env1_bridge");
            return;
         case 1:
            // Stage 1 loads only a texture; background and figures stay null from unloadStage.
            primaryTexture = loadTexture("env2_bottom", true);
            return;
         case 2:
            background = new Sprite("e3_bg");
            primaryTexture = loadTexture("env3_section1", true);
            secondaryTexture = loadTexture("env3_section2", true);
            primaryFigure = loadFigure("env3_circle");
            secondaryFigure = loadFigure("env3_circle2");
         default:
            return;
         }
      } catch (Exception e) {
      }
   }

   /**
    * Textures are disposed before their references are dropped, while figures and the background
    * are only set to null. Resetting stageId makes the next loadStage call load again, even for
    * the same id.
    */
   public static void unloadStage() {
      stageId = -1;
      background = null;
      if (primaryTexture != null) {
         primaryTexture.dispose();
      }

      primaryTexture = null;
      if (secondaryTexture != null) {
         secondaryTexture.dispose();
      }

      secondaryTexture = null;
      secondaryFigure = null;
      primaryFigure = null;
   }

   /**
    * Maps degrees to 4096 steps per turn: 90 gives 1024, and 450 gives 5120 % 4096 = 1024. Java's
    * remainder keeps the sign, so -90 gives -1024.
    */
   public static final int toFixedAngle(float degrees) {
      int angle = (int)(degrees * 4096.0F / 360.0F);
      return angle %= 4096;
   }

   /**
    * Builds a diagonal scale matrix with 4096 as 1.0, so 0.5 becomes 2048; the translation stays
    * zero.
    */
   public static final AffineTrans scaleTransform(float x, float y, float z) {
      return new AffineTrans((int)(x * 4096.0F), 0, 0, 0, 0, (int)(y * 4096.0F), 0, 0, 0, 0, (int)(z * 4096.0F), 0);
   }

   public static final AffineTrans identityTransform() {
      return new AffineTrans(4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, 0);
   }

   /**
    * Multiplies trans in place by Z, then Y, then X rotations, reusing one AffineTrans for all
    * three; changing this order changes the result.
    */
   public static final void rotateTransform(AffineTrans trans, float x, float y, float z) {
      AffineTrans rotation = new AffineTrans();
      rotation.rotationZ(toFixedAngle(z));
      trans.mul(rotation);
      rotation.rotationY(toFixedAngle(y));
      trans.mul(rotation);
      rotation.rotationX(toFixedAngle(x));
      trans.mul(rotation);
   }

   public static final void translateTransform(AffineTrans trans, float x, float y, float z) {
      // Translation values are only cast to int, not scaled by 4096 like the rotation part, so
      // fractions are truncated.
      trans.mul(new AffineTrans(4096, 0, 0, (int)x, 0, 4096, 0, (int)y, 0, 0, 4096, (int)z));
   }
}
