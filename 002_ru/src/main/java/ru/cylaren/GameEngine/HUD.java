/*
 * Immediate-mode overlay UI built on a shared input state. Input callbacks record touch, move,
 * release and back-key events in Context. Each frame Scene.update hands Context the current
 * display frame and primitive array, then calls the listener's HUD callback. That callback's
 * doButton, doVSlider, doText and doPicture calls append overlay primitives scaled by sw and sh.
 * Per-draw settings (frame, layer, color, angle) are set just before a draw and reset by
 * doPicture, and Scene clears wasPressed and wasKeyBack after the callback, so an unconsumed tap
 * lasts one frame.
 */
package ru.cylaren.GameEngine;

public class HUD {

   public class Context {

      public DisplayList.Frame frame;
      public Object[] prims;
      public float touchX = 0.0f;
      public float touchY = 0.0f;
      public float moveX = 0.0f;
      public float moveY = 0.0f;
      public boolean wasTouched = false;
      public boolean wasMoved = false;
      /**
       * Set by onUp for a tap; doButton consumes it, so only the first button drawn under the tap
       * returns true that frame.
       */
      public boolean wasPressed = false;
      public boolean wasKeyBack = false;
      int animFrame = 0;
      long prevTime = 0;
      int curLayer = defaultLayer;
      float curAngle = 0.0f;

      void onTouch(float x, float y) {
         touchX = x;
         touchY = y;
         wasTouched = true;
      }

      void onMove(float x, float y) {
         moveX = x;
         moveY = y;
         wasMoved = true;
      }

      /**
       * A release counts as a press only within 0.1 of the touch point on both axes: touch
       * (0.5,0.5) then up (0.55,0.5) gives dx 0.05, a press.
       */
      void onUp(float x, float y) {
         final float eps = 0.1f;
         float dx = x - touchX;
         float dy = y - touchY;
         if ((Math.abs(dx) < eps) && (Math.abs(dy) < eps)) {
            wasPressed = true;
         }

         wasMoved = false;
         wasTouched = false;
      }

      /**
       * Tests whether (xo,yo) lies in a box centred on (x,y), edges included: x 0.5 and w 0.2
       * accept 0.4 through 0.6.
       */
      boolean isOverlap(float x, float y, float w, float h, float xo, float yo) {

         return (xo >= x - w / 2.0f && xo <= x + w / 2.0f && yo >= y - h / 2.0f && yo <= y + h / 2.0f);
      }

      public boolean doButton(float x, float y, float w, float h, AnimationMgr.Anim anim) {
         if (wasPressed) {
            boolean isFocus = isOverlap(x, y, w, h, touchX, touchY);
            if (isFocus) {
               wasPressed = false;
               if (HUD.this.select_snd != null) {
                  // Frame 1 of the button animation is shown on the press frame, but only when a
                  // select sound exists.
                  animFrame = 1;
                  mEngine.soundSys.playSound(select_snd);
               }

            }
            if (anim != null)
               doPicture(x, y, w, h, anim);
            return isFocus;

         } else {
            if (anim != null)
               doPicture(x, y, w, h, anim);
            return false;
         }

      }

      public float doVSlider(float x, float y, float w, float h, AnimationMgr.Anim bk, AnimationMgr.Anim sl, float sensVal) {
         if (wasMoved) {
            boolean isFocus = isOverlap(x, y, w, h, moveX, moveY);
            if (isFocus) {
               // Maps the touch to a fraction from the slider's top edge: y 0.5, h 0.4, moveY 0.6
               // gives (0.6-0.5+0.2)/0.4 = 0.75.
               sensVal = ((moveY - y + h / 2) / h);
               wasMoved = false;
            }
         }
         doPicture(x, y, w, h, bk);
         // The knob is a tenth of the track height, centred at that fraction along the track.
         doPicture(x, y - h / 2 + sensVal * h, w, h / 10, sl);
         return sensVal;

      }

      public void setRenderLayer(int layer) {
         curLayer = layer;

      }

      void setAngle(float angle) {
         curAngle = angle;

      }

      public void doPicture(float x, float y, float w, float h, AnimationMgr.Anim anim) {
         // Claims the next free primitive of the frame Scene handed over, so draw order follows
         // call order.
         DisplayList.Primitive prim = (DisplayList.Primitive) prims[frame.mNumPrimitives++];
         prim.x = sw * x;
         prim.y = sh * y;
         prim.w = sw * w;
         prim.h = sh * h;
         prim.angle = curAngle;
         prim.z = 0.0f;

         int fragmentIndex = anim.frames[animFrame];
         AnimationMgr.Fragment fragment = mEngine.animMgr.mFragments[fragmentIndex];
         prim.tex = fragment.tex;
         prim.tex2 = fragment.tex2;
         prim.text = null;
         prim.frame = fragmentIndex;
         prim.isOverlay = true;
         prim.renderLayer = curLayer;
         prim.color = curColor;
         // One-shot settings return to defaults, so setFrame, setColor, setRenderLayer and
         // setAngle affect only the next picture.
         animFrame = 0;
         curLayer = defaultLayer;
         curColor = 0xffffffff;
         curAngle = 0.0f;

      }

      final int firstCharOffset = 48;
      int curColor = 0xffffffff;

      public void doText(String txt, float x, float y, float w, float h, boolean laying) {
         int len = txt.length();
         if (!laying) {
            // Without laying the text is right-aligned so its last glyph sits at x: len 3, w 0.05,
            // x 0.9 starts at 0.8.
            x -= (len - 1) * w;
         }

         // The current frame selects a bank of 15 glyphs, and characters index from '0': after
         // setFrame(1), '3' uses frame 3 + 15 = 18.
         int font = animFrame * 15;
         int savedColor = curColor;
         for (int i = 0; i != len; i++) {
            int glyph = ((int) (txt.charAt(i)) - firstCharOffset);
            animFrame = glyph + font;
            // doPicture resets the color, so it is reapplied for each glyph.
            setColor(savedColor);
            doPicture(x, y, w, h, HUD.this.font);
            x += w;
         }
      }

      public void setFrame(int frame) {
         animFrame = frame;

      }

      public void setColor(int color) {
         curColor = color;

      }

      public void onKeyBack() {
         wasKeyBack = true;

      }

   }

   public AnimationMgr.Anim font;
   public SoundItem select_snd;
   public int defaultLayer;
   /**
    * Scale factors doPicture applies to every HUD coordinate and size.
    */
   float sw, sh;

   GameEngine mEngine;
   public Context context = new Context();

   HUD(GameEngine engine) {
      mEngine = engine;
   }



}
