/*
 * Runs a scrolling live wallpaper: onCreate builds a GameView, loads every animation and lays out
 * three eggs, nineteen critters and five sparkles. drawFrame then queues the whole scene each
 * frame, from back layer 4 to front layer 1, through drawSprite. Horizontal page offsets from
 * onOffsetsChanged become parallax, which selectLayer turns into a wrapped per-layer scroll that
 * drawSprite subtracts before culling. Tapping an egg three times plays its break animation and
 * unlocks the next critter, which flies to its home spot and then idles; the unlock count is kept
 * in SharedPreferences. Each animation lowers frameBudget to the steps until it next changes, and
 * drawFrame returns that budget times 30, in the milliseconds that dt is measured in.
 */
package ru.cylaren.easterwallpaper;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.UFT.easterwallpaper.R;

import ru.cylaren.GameEngine.Animation;
import ru.cylaren.GameEngine.GameView;
import ru.cylaren.GameEngine.GameWallpaperEngine;
import ru.cylaren.GameEngine.TouchState;
import ru.cylaren.GameEngine.ViewState;

final class EasterWallpaperEngine extends GameWallpaperEngine {
	Animation statics;
	EasterWallpaperService service;
	WallpaperSprite logic;
	GameView engine;
	Context context;

	int desiredWidth = -1;
	LauncherQuirk theme;
	boolean preview = false;
	float scale = 1;
	OffsetAnimator animator;
	
	/**
	 * Page position from onOffsetsChanged, from 0 up to the page count c. It is volatile so a
	 * write in the offset callback is visible to drawFrame even when the two run on different
	 * threads.
	 */
	volatile float parallax = 0;
	
	/**
	 * Frames still to draw one step apart, whatever the animations need. Taps, offset changes and
	 * becoming visible raise it, and each drawFrame uses up one.
	 */
	volatile int redrawCount = 1;

	/**
	 * Set from state.touch at the start of every drawFrame; all sprite queueing and hit tests go
	 * through it.
	 */
	TouchState painter;
	float scroll = 0;
	/**
	 * Width of the current layer in 480-wide screens; drawSprite uses it as the wrap period.
	 */
	int wrapWidth;
	float scrollBase = 0;
	float minOffset = 0.125f;
	float maxOffset = 0.875f;
	float offset;
	float xOffsetStep;
	float spareY = 0;
	float centerX = 0.5f;
	float centerY = 0.5f;
	float baseY = 0;
	float startY = baseY;
	float spareE = 0;

	/**
	 * Steps of 30 ms until the scene next needs a frame. It is reset to 3600 each drawFrame and
	 * only lowered through reduceBudget.
	 */
	int frameBudget;
	int color = -1;
	int layer = -2;
	/**
	 * One-shot flag for the next drawSprite call: that call hit-tests instead of plainly queueing.
	 * Every path through drawSprite clears it, including culling.
	 */
	boolean touchPending;
	/**
	 * Whole 30 ms steps since the last frame, at least 1. Every animation timer advances by it.
	 */
	int frameStep = 0;
	long lastFrameTime = SystemClock.uptimeMillis();


	Animation eggCrack2;
	Animation eggCrack1;
	Animation teach, teachOne;
	
	/**
	 * Number of critters unlocked; critters below this index are shown. drawFrame keeps it at most
	 * critters.length.
	 */
	int unlockedCount = 0;
	
	FlowerState eggs[];

	FlockState critters[];
	SpawnState sparkles[];
	Animation rainbowFlash;
	/**
	 * Egg i takes part only while unlockedCount is at most unlockThresholds[i].
	 */
	final int[] unlockThresholds = {15,16,18};

	
	public EasterWallpaperEngine(EasterWallpaperService appwp, Context context) {
		super(appwp);
		service = appwp;
		this.context = context;
	}

	/**
	 * z is a 1-based layer number (1..4) and indexes depths, layerWidths and scrollFactors at z-1.
	 * The layer's scroll is wrapped into [0, wrapWidth) and keeps its fraction: 5.3 with
	 * wrapWidth 4 gives 1.3. wrapWidth must be nonzero, because int % by zero throws.
	 */
	private void selectLayer(int z) {
		layer = EasterWallpaperService.depths[z - 1];
		wrapWidth = EasterWallpaperService.layerWidths[z - 1];

		scroll = parallax * EasterWallpaperService.scrollFactors[z - 1];

		int whole = (int) scroll;
		float frac = scroll - whole;

		scroll = whole % wrapWidth + frac;
	}

	/**
	 * Keeps the smallest request, so the returned delay serves the soonest change. A request of 1
	 * asks for the very next step.
	 */
	private void reduceBudget(int i) {
		if (i < frameBudget) {
			frameBudget = i;
		}
	}

	/**
	 * Returns -1 when the sprite is culled, 1 when a hit test reports a hit, else 0. Only left and
	 * width are scaled; top and height are used as given against an 800-high screen. Example with
	 * scale 1, wrapWidth 4 and scroll 3.5: left 0 and width 100 become -1680, which is fully off
	 * the left, so one wrap period of 1920 is added, giving 240.
	 */
	private int drawSprite(Animation sprite, int frame, int left, int top, int width,
			int height) {
		left *= scale;
		width *= scale;
		left -= (int) (scroll * 480 * scale);

		if (left + width < 0) {
			left += 480 * scale * wrapWidth;
		}

		int result;

		// A culled sprite clears touchPending too, so a hidden egg cannot take a tap.
		if (left > 480) {
			result = -1;
			touchPending = false;
		} else if (top > 800) {
			result = -1;
			touchPending = false;
		} else if (top + height < 0) {
			result = -1;
			touchPending = false;
		} else {
			painter.setFrameIndex(frame);
			painter.setColor(color);
			painter.setLayer(layer);

			// Converts to the painter's normalized space: the center x over 480, and y flipped so
			// that 0 is the bottom. Top 0 with height 800 gives y 0.5.
			float x = (left + width / 2) / 480f;
			float y = 1f - (top + height / 2) / 800f;
			float w = width / 480f;
			float h = height / 800f;

			// When armed, updateButton is called in place of enqueueSprite, and its result becomes
			// the return value.
			if (touchPending) {
				touchPending = false;
				boolean p = painter.updateButton(x, y, w, h, sprite);

				result = p ? 1 : 0;
			} else {
				painter.enqueueSprite(x, y, w, h, sprite);
				result = 0;
			}
		}
		return result;
	}

	@Override
	public int drawFrame(ViewState state) {
		long tick0 = SystemClock.uptimeMillis();

		painter = state.touch;

		long dt = tick0 - lastFrameTime;
		lastFrameTime = tick0;

		frameBudget = 180 * 20;

		// The cast applies to dt before the division, so 95 ms gives frameStep 3; the two checks
		// hold it to 1..3600.
		frameStep = (int) dt / 30;
		if (frameStep > frameBudget) {
			frameStep = frameBudget;
		}
		if (frameStep <= 0) {
			frameStep = 1;
		}
		
		// Frame 36 of statics is queued first, filling the whole normalized screen at its center,
		// before any layer or color is set.
		painter.setFrameIndex(36);
		painter.enqueueSprite(0.5f, 0.5f, 1.f, 1.f, statics);
		
		
		color = -1;
		// Layers are drawn from 4 (back) to 1 (front), each after selectLayer sets its scroll,
		// wrap width and depth.
		selectLayer(4);

		drawSprite(statics, 37, 179, 0, 899, 504);

		// Sparkles play only once every critter is unlocked.
		if (unlockedCount == critters.length) {
			for (int i = 0; i < sparkles.length; i++) {
				SpawnState s = sparkles[i];
				EasterWallpaperEngine owner = s.owner;

				int frameCount = owner.rainbowFlash.frameIndices.length;
				// Sparkle frame index is timer*12/18. playSteps below is the inverse, the step count
				// needed to play every frame.
				int frame = s.timer * 12 / 18;

				if (frame < frameCount) {
					// shift moves the sparkle's position with each new delay: a delay of 100 gives
					// a shift of 30 on both axes.
					int shift = (s.delay - 90) * 3;
					int drawn = owner.drawSprite(owner.rainbowFlash, frame, shift + s.x, shift + s.y, 105, 105);
					
					// An off-screen sparkle skips the rest of the loop, so its timer does not
					// advance and it asks for no frames.
					if (drawn == -1) {
						continue;
					}
				}

				s.timer += owner.frameStep;

				// With 8 frames, playSteps is 9*18/12 = 13, and timer 13 maps to frame 8, which is
				// past the last frame.
				int playSteps = (frameCount + 1) * 18 / 12;
				if (s.timer >= playSteps) {
					// After playing, the sparkle waits until delay. Then it restarts with a new
					// delay of playSteps plus 60..89 steps.
					if (s.timer < s.delay) {
						owner.reduceBudget(s.delay - s.timer);
					} else {
						s.timer = 0;
						owner.reduceBudget(1);
						s.delay = playSteps + (int) owner.engine.random
								.nextInt(600 / 20) + 60;
					}
				} else {
					owner.reduceBudget(1);
				}
			}
		}

		selectLayer(3);

		// Fixed scenery: each call places one statics frame in layer coordinates, where x runs
		// across wrapWidth screens of 480.
		drawSprite(statics, 33, 0, 420, 121 * 4, 182);
		drawSprite(statics, 38, 120 * 4, 420, 121 * 4, 182);
		drawSprite(statics, 41, 240 * 4, 420, 121 * 4, 182);
		drawSprite(statics, 34, 36, 149, 155 * 3, 332);
		drawSprite(statics, 35, 0 - 77, 0 + 1, 265 * 3, 153);
		drawSprite(statics, 39, 469 - 90, 0, 368, 208);
		drawSprite(statics, 40, 592 - 90, 69 * 3, 128, 292);

		color = -1;
		selectLayer(2);

		drawSprite(statics, 23, 120 * 0, 466, 121 * 4, 209);
		drawSprite(statics, 26, 120 * 4, 466, 121 * 4, 209);
		drawSprite(statics, 28, 120 * 8, 466, 121 * 4, 209);
		drawSprite(statics, 29, 120 * 12, 466, 121 * 4, 209);

		drawSprite(statics, 24, 91, 216, 127, 390);
		drawSprite(statics, 25, 0, 1, 466, 218);
		drawSprite(statics, 27, 526 - 0, 453 - 0, 251, 192);
		drawSprite(statics, 30, 1592 - 0, 121 - 0, 135, 470);
		drawSprite(statics, 31, 1433 - 0, 1 - 0, 507, 126);
		drawSprite(statics, 32, 1308 - 0, 529 - 0, 252, 77);

		color = -1;
		selectLayer(1);

		drawSprite(statics, 0, 0,       547, 121 * 4, 253);
		drawSprite(statics, 8, 120 * 4, 547, 121 * 4, 253);
		drawSprite(statics, 11, 120 * 8, 547, 121 * 4, 253);
		drawSprite(statics, 13, 120 * 12, 547, 121 * 4, 253);
		drawSprite(statics, 21, 120 * 16, 547, 121 * 4, 253);

		drawSprite(statics, 5, 135, 527, 396, 109);
		drawSprite(statics, 6, 70, 500, 171, 125);
		drawSprite(statics, 7, 362 - 0, 532 - 0, 116, 97);

		drawSprite(statics, 1, -512, 0 + 1, 350 * 3, 62 * 3);
		drawSprite(statics, 2, -199, 181, 107 * 4, 582);
		drawSprite(statics, 3, -161, 369, 378, 431);
		drawSprite(statics, 4, 277, 666, 458, 134);
		drawSprite(statics, 9, 684, 648, 208, 94);
		drawSprite(statics, 10, 755, 557, 82 * 3, 116);
		drawSprite(statics, 12, 1207, 618, 347, 178);
		drawSprite(statics, 18, 1644 - 0, 444 - 0, 112, 129);
		drawSprite(statics, 19, 1989 - 0, 469 - 0, 157, 152);

		drawSprite(statics, 14, 1575 - 0, 234 - 0, 569, 449);
		drawSprite(statics, 15, 1422 - 0, 0 - 0, 954, 238);
		drawSprite(statics, 16, 1771 - 0, 700 - 0, 160, 59);
		drawSprite(statics, 17, 1448 - 0, 431 - 0, 269, 173);
		drawSprite(statics, 20, 1496 - 0, 687 - 0, 113, 71);
		drawSprite(statics, 22, 1912 - 0, 602 - 0, 108, 48);

		// index of the egg that finished breaking this frame
		int cracked = -1;
		for (int i = 0; i < eggs.length; i++) {
			// eggs.length must not exceed unlockThresholds.length. Every threshold must stay at
			// most critters.length-1 (18), so that critters[unlocked] below stays in range.
			if (unlockedCount <= unlockThresholds[i]) {
				boolean opened = false;

				FlowerState f = eggs[i];
				// The hint pair is shown in preview or while unlockedCount is 11, the stored
				// default. Its frame is the egg's timer halved, modulo the hint frame count.
				if (f.owner.preview || f.owner.unlockedCount == 11) {
					int sub = f.timer / 2 % f.owner.teach.frameIndices.length;

					f.owner.drawSprite(f.owner.teach, sub, f.x - 130,
							f.y, 160, 100);

					f.owner.drawSprite(f.owner.teachOne, sub,
							f.x + 30, f.y - 100, 150, 100);

					f.owner.reduceBudget(1);
				}

				// age counts taps: 0 to 2 stay idle with none, one or two crack overlays; 3 plays
				// the break; 4 shows the last break frame for 300 steps and then returns the egg
				// to age 0.
				if (f.age == 4) {
					f.owner.drawSprite(f.breakSprite,
							f.breakSprite.frameIndices.length - 1,
							f.x, f.y, 111 * 2, 167 * 2);

					// Age 4 advances the timer but adds no budget request of its own.
					f.timer += f.owner.frameStep;

					if (f.timer >= 300) {
						f.age = 0;
						f.timer = 0;
					}
				} else if (f.age == 3) {
					// Break frame is timer*44/150. With 10 frames, playSteps is 37, and 37 steps
					// maps to frame 10, which is clamped to 9.
					int frame = f.timer * 22 * 2 / 50 / 3;

					int frameCount = f.breakSprite.frameIndices.length;

					if (frame >= frameCount) {
						frame = frameCount - 1;
					}

					f.owner.drawSprite(f.breakSprite, frame, f.x,
							f.y, 111 * 2, 167 * 2);

					int playSteps = (frameCount + 1) * 3 * 50 / 22 / 2;

					if (f.timer >= playSteps) {
						f.age = 4;
						f.timer = 0;
						opened = true;
					} else {
						f.timer += f.owner.frameStep;
						f.owner.reduceBudget(1);
					}
				} else {
					int frameCount = f.sprite.frameIndices.length;
					int frame = f.timer * 22 / 50;
					if (frame >= frameCount) {
						frame = frameCount - 1;
					}

					// Turns this egg's draw into a hit test, so drawn==1 means the egg was tapped this
					// frame.
					f.owner.touchPending = true;
					int drawn = f.owner.drawSprite(f.sprite, frame, f.x,
							f.y, 111 * 2, 167 * 2);

					// A tap moves age one step. The tap that reaches age 3 also resets timer, so
					// the break starts from frame 0.
					if (drawn != -1) {
						if (drawn == 1) {
							if (f.age == 0) {
								f.age = 1;
							} else if (f.age == 1) {
								f.age = 2;
							} else if (f.age == 2) {
								f.age = 3;
								f.timer = 0;
							}
						}

						// Crack overlays reuse the idle frame index and are 148*2 high instead of
						// 167*2.
						if (f.age == 1) {
							f.owner.drawSprite(f.owner.eggCrack1, frame,
									f.x, f.y, 111 * 2, 148 * 2);
						} else if (f.age == 2) {
							f.owner.drawSprite(f.owner.eggCrack2, frame,
									f.x, f.y, 111 * 2, 148 * 2);
						}

						f.timer += f.owner.frameStep;

						// With 10 frames, playSteps is 11*50/22 = 25.
						int playSteps = (frameCount + 1) * 50 / 22;

						// Once the idle animation has played, it waits until lifetime. Then
						// timer wraps and a new lifetime in [210, 420) is picked.
						if (f.timer >= playSteps) {
							if (f.timer < f.lifetime) {
								f.owner.reduceBudget(f.lifetime - f.timer);
							} else {
								f.timer %= f.lifetime;
								f.owner.reduceBudget(1);
								f.lifetime = 210 + (int) f.owner.engine.random
										.nextInt(210);
							}
						} else {
							f.owner.reduceBudget(1);
						}
					}
				}

				// If two eggs open in one frame, only the higher index is kept in cracked.
				if (opened) {
					cracked = i;
				}
			}
		}

		if (cracked >= 0) {
			// unlocked is the count before the increment, so the critter that just unlocked sits at
			// index unlocked.
			int unlocked = unlockedCount;
			MainApp.onPrizeOpened();
			
			unlockedCount++;
			
			if (unlockedCount > critters.length) {
				unlockedCount = critters.length;
			}

			critters[unlocked].state = 1;
			
			FlockState f = critters[unlocked];
			
			
			// Same wrap as selectLayer, done for the critter's own layer without changing the
			// current layer fields.
			int z = f.layer;
			float fscroll = parallax * EasterWallpaperService.scrollFactors[z - 1];

			int whole = (int) fscroll;
			float frac = fscroll - whole;

			fscroll = whole % EasterWallpaperService.layerWidths[z - 1] + frac;
			
			// Adding fscroll*480 cancels drawSprite's scroll offset, so at scale 1 the critter's
			// left edge starts at screen x 240. It starts 180 below the egg's top.
			f.posX = 240 + (int) (fscroll * 480);
			f.posY = eggs[cracked].y + 180;
			
			// The new count is saved right away, and onCreate reads it back through getPrize.
			setPrize(unlockedCount);
		}
		
		// A change in chargeCount unlocks all 19 critters, puts them straight into state 2 and
		// saves that count.
		if (MainApp.instance.chargeCount != lastLevel) {
			lastLevel = MainApp.instance.chargeCount;
			unlockedCount = getPrize();
			unlockedCount = critters.length;
			setPrize(unlockedCount);
			for (int i = 0; i < unlockedCount; i++) {
				FlockState flock = critters[i];
				flock.state = 2;
			}
		}
		// A change in tapCount hides every critter, then shows the first 11 and saves 11.
		// lastLevel and lastMode start at 0, so nonzero counts trigger these on the first frame.
		if (MainApp.instance.tapCount != lastMode) {
			lastMode = MainApp.instance.tapCount;
			for (int i = 0; i < critters.length; i++) {
				FlockState flock = critters[i];
				flock.state = 0;
			}
			unlockedCount = 11;
			setPrize(unlockedCount);
			for (int i = 0; i < unlockedCount; i++) {
				FlockState flock = critters[i];
				flock.state = 2;
			}
		}

		int lastLayer = -1;
		// selectLayer runs only when the layer differs from the previous critter's, so consecutive
		// critters on one layer reuse one scroll.
		for (int i = 0; i < critters.length; i++) {
			if (lastLayer != critters[i].layer) {
				lastLayer = critters[i].layer;
				selectLayer(lastLayer);
			}

			FlockState flock = critters[i];

			// State 0 draws nothing and asks for no frames.
			if (flock.state == 0) {

			} else if (flock.state == 1) {
				// State 1 moves the critter toward (homeX, homeY) by at most 6 px per axis per
				// frame, regardless of frameStep.
				int dx = flock.homeX - flock.posX;
				int dy = flock.homeY - flock.posY;

				int dist = Math.abs(dx) + Math.abs(dy);

				if (dx > 6) {
					dx = 6;
				}
				if (dx < -6) {
					dx = -6;
				}
				if (dy > 6) {
					dy = 6;
				}
				if (dy < -6) {
					dy = -6;
				}

				flock.posX += dx;
				flock.posY += dy;

				int p;

				// Size grows from 2/3 toward full as the critter nears its spot. With width=150 and
				// dist=100, the width is 100.
				p = flock.width - dist / 2;
				if (p < flock.width * 2 / 3) {
					p = flock.width * 2 / 3;
				}
				int w = p;

				p = flock.height - dist / 2;
				if (p < flock.height * 2 / 3) {
					p = flock.height * 2 / 3;
				}
				int h = p;

				// A flying critter is tagged with the front depth, depths[0], while keeping its
				// own layer's scroll; the saved layer is put back afterwards.
				int savedLayer = flock.owner.layer;
				flock.owner.layer = EasterWallpaperService.depths[0];

				for (int j = 0; j < flock.sprites.length; j++) {
					flock.owner.drawSprite(flock.sprites[j],
							flock.frame == -1 ? 0 : flock.frame, flock.posX, flock.posY, w, h);
				}

				flock.owner.layer = savedLayer;
				flock.owner.reduceBudget(1);

				// dist is measured before this frame's move, so the critter switches to state 2 on
				// the frame after it arrives, when dist is 0.
				if (dist == 0) {
					flock.state = 2;
				}
			} else if (flock.state == 2) {
				// A frame of -1 animates the critter. Any other value draws that fixed frame of
				// sprites[0].
				if (flock.frame == -1) {
					// Example with 8 frames and loopLength 16: playSteps is 17*50/12 = 70, and
					// timer 70 gives frame 16, clamped to 15, then 15 % 8 = 7.
					int frame = flock.timer * 12 / 50;

					if (frame >= flock.loopLength) {
						frame = flock.loopLength - 1;
					}
					frame %= flock.sprites[0].frameIndices.length;

					boolean tapped = false;
					int drawn = -1;
					for (int j = 0; j < flock.sprites.length; j++) {
						// Only tappable critters get hit-tested, once per sprite layer. A tap
						// restarts the animation from timer 0.
						flock.owner.touchPending = flock.tappable;

						drawn = flock.owner
								.drawSprite(flock.sprites[j], frame, flock.homeX, flock.homeY,
										flock.width, flock.height);

						if (drawn == 1) {
							tapped = true;
						}
					}

					// drawn comes from the last sprite layer only.
					if (drawn != -1) {
						flock.timer += flock.owner.frameStep;

						int playSteps = (flock.loopLength + 1) * 50 / 12;

						// After playing, an untapped critter waits until delay. It then picks a
						// loopLength of 1 to 4 full loops and a delay of 180..359 steps plus the
						// new playSteps. Both continue statements skip the reduceBudget(1) below.
						if (flock.timer >= playSteps) {
							if (!tapped) {
								if (flock.timer < flock.delay) {
									flock.owner.reduceBudget(flock.delay - flock.timer);
									continue;
								} else {
									flock.timer = flock.timer % flock.delay;
									flock.owner.reduceBudget(1);

									flock.loopLength = (flock.owner.engine.random
											.nextInt(4) + 1) * flock.sprites[0].frameIndices.length;

									flock.delay = 180
											+ (int) flock.owner.engine.random
													.nextInt(180)
											+ (flock.loopLength + 1) * 50 / 12;
									continue;
								}

							} else {
								flock.timer = 0;
							}
						}

						flock.owner.reduceBudget(1);
					}
				} else {
					// A fixed-frame critter draws sprites[0] only and asks for no frames.
					flock.owner.drawSprite(flock.sprites[0], flock.frame, flock.homeX,
							flock.homeY, flock.width, flock.height);
				}
			}
		}
		// Each pending redraw forces the next frame one step away.
		if (redrawCount > 0) {
			redrawCount--;
			reduceBudget(1);
		}
		
		// With nothing animating, 3600 steps give 108000.
		return (30 * frameBudget);
	}

	/**
	 * Last seen MainApp chargeCount and tapCount; drawFrame acts only when they change.
	 */
	int lastLevel = 0;
	int lastMode = 0;
	@Override
	public Bundle onCommand(String action, int x, int y, int z, Bundle extras,
			boolean resultRequested) {
		// A tap is forwarded as a click to the GameView, wakes its frame waiter and adds one quick
		// redraw; super is not called for it.
		if (action.equals("android.wallpaper.tap")) {
			engine.postClick(x, y);
			engine.wakeFrameWaiter();
            redrawCount++;
            return null;
		}

		action.equals("android.home.drop");
		
		return super.onCommand(action, x, y, z, extras, resultRequested);
	}

	public void onDesiredSizeChanged(int w, int h) {
	}

	public void onSurfaceChanged(SurfaceHolder sh, int fmt, int w, int h) {
		super.onSurfaceChanged(sh, fmt, w, h);

		// Landscape narrows only the horizontal scale: w 800 and h 480 give 480*480/800/800 =
		// 0.36.
		if (w > h) {
			scale = 480.0f * h / 800.0f / w;
		} else {
			scale = 1;
		}
	}

	public void onCreate(SurfaceHolder sh) {
		super.onCreate(sh);

		desiredWidth = WallpaperManager.getInstance(context)
				.getDesiredMinimumWidth();

		
		
		theme = LauncherQuirk.htc_sense;
		// The engine must exist before any registry.getAnimation call.
		engine = new GameView(context, R.drawable.class, R.xml.class);
		logic = new WallpaperSprite(this, engine);
		engine.setLogic(logic);
		// The second argument is 0 when the GameView reports GLES 1, otherwise 2.
		setRenderer(engine.renderQueue, engine.useGles1 ? 0 : 2);
		super.initRendering();
		
		engine.viewState.layer = -1;

		statics = engine.registry.getAnimation(R.xml.statics);
		
		eggCrack1 = engine.registry.getAnimation(R.xml.egg_crack1);
		eggCrack2 = engine.registry.getAnimation(R.xml.egg_crack2);
		teach = engine.registry.getAnimation(R.xml.teach);
		teachOne = engine.registry.getAnimation(R.xml.teach_1);

		
		// egg init
		eggs = new FlowerState[3];

		FlowerState e = new FlowerState(this);
		e.sprite = (engine.registry.getAnimation(R.xml.egg1));
		e.breakSprite = (engine.registry.getAnimation(R.xml.egg_destroy1));
		e.x = 196;
		e.y = 407;
		eggs[0] = e;

		e = new FlowerState(this);
		e.sprite = engine.registry.getAnimation(R.xml.egg3);
		e.breakSprite = engine.registry.getAnimation(R.xml.egg_destroy3);
		e.x = 2104;
		e.y = 304;
		eggs[1] = e;

		e = new FlowerState(this);
		e.sprite = engine.registry.getAnimation(R.xml.egg2);
		e.breakSprite = (engine.registry.getAnimation(R.xml.egg_destroy2));
		e.x = 1013;
		e.y = 337;
		eggs[2] = e;

		// critter init
		critters = new FlockState[19];

		FlockState f = new FlockState(this);
		f.sprites = new Animation[]{
			engine.registry.getAnimation(R.xml.updates)
		};
		
		f.homeX = 504;
		f.homeY = 524;
		f.width = 197;
		f.height = 128;
		f.frame = 0;
		f.layer = 1;
		critters[0] = f;

		f = new FlockState(this);
		f.sprites = new Animation[]{
				engine.registry.getAnimation(R.xml.updates)
		};
		f.homeX = 195;
		f.homeY = 419;
		f.width = 166;
		f.height = 86;
		f.frame = 1;
		f.layer = 2;
		critters[1] = f;
		
		f = new FlockState(this);
		f.sprites = new Animation[]{
				engine.registry.getAnimation(R.xml.updates)
		};
		f.homeX = 850;
		f.homeY = 440;
		f.width = 283;
		f.height = 113;
		f.frame = 2;
		f.layer = 2;
		critters[2] = f;
		
		f = new FlockState(this);
		f.sprites = new Animation[]{
				engine.registry.getAnimation(R.xml.updates)
		};
		f.homeX = 648;
		f.homeY = 525;
		f.width = 213;
		f.height = 53;
		f.frame = 3;
		f.layer = 2;
		critters[3] = f;
		
		f = new FlockState(this);
		f.sprites = new Animation[]{
			engine.registry.getAnimation(R.xml.updates)
		};
		f.homeX = 430;
		f.homeY = 505;
		f.width = 151;
		f.height = 75;
		f.frame = 4;
		f.layer = 2;
		critters[4] = f;
		
		f = new FlockState(this);
		f.sprites = new Animation[]{
				engine.registry.getAnimation(R.xml.nest)
		};
		f.homeX = 533;
		f.homeY = 195;
		f.width = 100;
		f.height = 60;
		f.layer = 2;
		critters[5] = f;
		
		f = new FlockState(this);
		f.sprites = new Animation[]{
				engine.registry.getAnimation(R.xml.eyes)
		};
		f.homeX = 1746;
		f.homeY = 545;
		f.width = 61;
		f.height = 37;
		f.layer = 1;
		critters[6] = f;
		
		f = new FlockState(this);
		f.sprites = new Animation[]{
				engine.registry.getAnimation(R.xml.updates)
		};
		f.homeX = 600;
		f.homeY = 463;
		f.width = 195;
		f.height = 91;
		f.frame = 6;
		f.layer = 2;
		critters[7] = f;
		
		f = new FlockState(this);
		f.sprites = new Animation[]{
				engine.registry.getAnimation(R.xml.updates)
		};
		f.homeX = 485;
		f.homeY = 205;
		f.width = 316;
		f.height = 380;
		f.frame = 8;
		f.layer = 2;
		critters[8] = f;
		
		f = new FlockState(this);
		f.sprites = new Animation[]{
				engine.registry.getAnimation(R.xml.updates)
		};
		f.homeX = 116;
		f.homeY = 1;
		f.width = 873;
		f.height = 209;
		f.frame = 7;
		f.layer = 2;
		critters[9] = f;
		
		f = new FlockState(this);
		f.sprites = new Animation[]{
			engine.registry.getAnimation(R.xml.updates)
		};
		f.homeX = 719;
		f.homeY = 524;
		f.width = 62;
		f.height = 38;
		f.frame = 5;
		f.layer = 2;
		critters[10] = f;
		
		f = new FlockState(this);
		f.sprites = new Animation[]{
			engine.registry.getAnimation(R.xml.updates)
		};
		f.homeX = 361;
		f.homeY = 274;
		f.width = 279;
		f.height = 229;
		f.frame = 9;
		f.layer = 3;
		critters[11] = f;
		
		
		
		f = new FlockState(this);
		f.sprites = new Animation[]{
				engine.registry.getAnimation(R.xml.deers),
				engine.registry.getAnimation(R.xml.deers_1),
				engine.registry.getAnimation(R.xml.deers_2)
		};
		f.homeX = 1050;
		f.homeY = 277;
		f.width = 320;
		f.height = 262;
		f.layer = 2;
		critters[12] = f;
		
		f = new FlockState(this);
		f.sprites = new Animation[]{
				engine.registry.getAnimation(R.xml.squirrel)
		};
		f.homeX = 42;
		f.homeY = 215;
		f.width = 65;
		f.height = 124;
		f.layer = 1;
		critters[13] = f;
		
		f = new FlockState(this);
		f.sprites = new Animation[]{
				engine.registry.getAnimation(R.xml.owl)
		};
		f.homeX = 1696;
		f.homeY = 102;
		f.width = 72;
		f.height = 113;
		f.layer = 1;
		critters[14] = f;
		

		f = new FlockState(this);
		f.sprites = new Animation[]{
				engine.registry.getAnimation(R.xml.rabbit),
				engine.registry.getAnimation(R.xml.rabbit_1),
				engine.registry.getAnimation(R.xml.rabbit_2)
		};
		f.homeX = 196;
		f.homeY = 500;
		f.width = 177;
		f.height = 200;
		f.layer = 1;
		// Only tappable critters are hit-tested in state 2, where a tap restarts their animation.
		f.tappable = true;
		critters[15] = f;
		
		f = new FlockState(this);
		f.sprites = new Animation[]{
				engine.registry.getAnimation(R.xml.bear),
				engine.registry.getAnimation(R.xml.bear_1),
				engine.registry.getAnimation(R.xml.bear_2)
		};
		f.homeX = 2150;
		f.homeY = 450;
		f.width = 165;
		f.height = 182;
		f.layer = 1;
		f.tappable = true;
		critters[16] = f;
		
		f = new FlockState(this);
		f.sprites = new Animation[]{
				engine.registry.getAnimation(R.xml.updates)
		};
		f.homeX = 179;
		f.homeY = 0;
		f.width = 834;
		f.height = 414;
		f.frame = 10;
		f.layer = 4;
		critters[17] = f;
		
		f = new FlockState(this);
		f.sprites = new Animation[]{
				engine.registry.getAnimation(R.xml.chick)
		};
		f.homeX = 1100;
		f.homeY = 500;
		f.width = 154;
		f.height = 176;
		f.layer = 1;
		f.tappable = true;
		critters[18] = f;
		
		

		
		// Restores progress: the first unlockedCount critters start in state 2, already at home.
		unlockedCount = getPrize();
		for (int i = 0; i < unlockedCount; i++) {
			FlockState flock = critters[i];
			flock.state = 2;
		}
		rainbowFlash = engine.registry.getAnimation(R.xml.rainbow_flash);
		
		sparkles = new SpawnState[5];

		SpawnState s = new SpawnState(this);
		s.x = 299;
		s.y = 240;
		sparkles[0] = s;

		s = new SpawnState(this);
		s.x = 439;
		s.y = 120;
		sparkles[1] = s;

		s = new SpawnState(this);
		s.x = 629;
		s.y = 70;
		sparkles[2] = s;

		s = new SpawnState(this);
		s.x = 779;
		s.y = 140;
		sparkles[3] = s;

		s = new SpawnState(this);
		s.x = 849;
		s.y = 250;
		sparkles[4] = s;

		
		// A redrawCount of 1 makes the first drawFrame ask for the next step at once.
		redrawCount = 1;
		frameStep = 0;

		// Preview mode starts an OffsetAnimator thread, which onDestroy stops.
		preview = isPreview();
		if (preview) {
			animator = new OffsetAnimator(this);
			animator.start();
		}
	}

	private int getPrize() {
		// Progress is stored under the key "prize" in the private "Easter" preferences; 11 is
		// returned when nothing has been saved.
		SharedPreferences prefs = service.getSharedPreferences("Easter", Context.MODE_PRIVATE);
		return prefs.getInt("prize", 11);
	}
	
	private void setPrize(int p) {
		SharedPreferences prefs = service.getSharedPreferences("Easter", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putInt("prize", p);
		// commit writes synchronously before returning.
		editor.commit();
	}
	
	public void onDestroy() {
		super.onDestroy();

		// The animator thread is flagged, interrupted and joined, so it has ended before animator
		// is cleared; an interrupt during join is ignored.
		if (animator != null) {
			animator.stopped = true;
			animator.interrupt();
			try {
				animator.join();
			} catch (InterruptedException exn) {
			}
			animator = null;
		}

		engine.reset();
	}

	public synchronized void onOffsetsChanged(float xOffset, float yOffset,
			float xStep, float yStep, int xPixelOffset, int yPixelOffset) {
		super.onOffsetsChanged(xOffset, yOffset, xStep, yStep, xPixelOffset,
				yPixelOffset);

		// The range starts at 0.125..0.875 and only widens to offsets actually seen, so it never
		// has zero width. Example: 0.5 with the starting range gives (0.5-0.125)/0.75 = 0.5.
		if (xOffset < minOffset) {
			minOffset = xOffset;
		}

		if (xOffset > maxOffset) {
			maxOffset = xOffset;
		}

		offset = (xOffset - minOffset) / (maxOffset - minOffset);
		
		if (offset < 0) {
			offset = 0;
		}
		if (offset > 1) {
			offset = 1;
		}
		xOffsetStep = xStep;
		// c is the page count 1/xStep, at least 4. xStep 0.25 with offset 0.5 gives a parallax of
		// 2. A launcher that gives no step (0) gets the 4 pages too.
		float c = (1f / xOffsetStep);

		if (c < 4 || Float.isInfinite(c)) {
			c = 4;
		}
		parallax = c * offset;
		// Each offset change asks for one immediate redraw and wakes the frame waiter.
		redrawCount++;
		engine.wakeFrameWaiter();
	}

	public void onSurfaceDestroyed(SurfaceHolder sh) {
		super.onSurfaceDestroyed(sh);
	}

	public void onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);

	}

	public void onVisibilityChanged(boolean visible) {
		// Becoming visible logs a page view when a tracker exists, queues 50 quick redraws, then
		// calls super before resuming the GameView. Hiding pauses the GameView before calling
		// super.
		if (visible) {
			if (preview) {
				if (MainApp.instance.tracker != null) {
					MainApp.instance.tracker.trackPageView("/preview");
				}
			} else {
				if (MainApp.instance.tracker != null) {
					MainApp.instance.tracker.trackPageView("/view");
				}
			}
			redrawCount += 50;

			super.onVisibilityChanged(visible);
			engine.resume();
		} else {
			if (MainApp.instance.tracker != null) {
				MainApp.instance.tracker.trackPageView("/hide");
			}

			engine.pause();
			super.onVisibilityChanged(visible);
		}
	}
}
