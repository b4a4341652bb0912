/*
 * Racer holds the state and behaviour of every moving or drawn thing on the track. That covers the
 * bike driven by input (playerKind 1), rival racers (2), spawned track objects and pickups, and
 * plain animated sprites. A track position is a lap, a segment index below config[18] and an
 * offset of 0..1023 within the segment, plus lateralPos across the road; positionKey and trackKey
 * fold these into single comparable numbers. Each tick the player runs stepPhysics, rivals run
 * think and steer, and both then reach move and advanceTrack; checkTrackHits, resolveCollision,
 * coast and updateEnd settle contacts, and projectTo followed by draw renders the result. Static
 * fields hold the animation tables and a small amount of state shared by every instance, most of
 * it written by the player's update.
 */
import javax.microedition.lcdui.*;

public final class Racer {

	/**
	 * Animation and part tables shared by all instances, each indexed first by spriteType.
	 * frameOffsets[type][a] to [a+1] bounds animation a's steps in frameIndices, frameDurations
	 * and frameAnchors (two anchor bytes per step). polyOffsets[type][f] to [f+1] bounds frame f's
	 * parts in polyData, four shorts per part. tileRects holds four shorts per tile, with width at
	 * +2 and height at +3.
	 */
	static short[][] tileRects;
	static short[][] polyData;
	static short[][] polyOffsets;
	static byte[][] frameIndices;
	static short[][] frameOffsets;
	static byte[][] frameDurations;
	static byte[][] frameAnchors;

	/**
	 * These statics are shared by every instance. Bob, cooldown, pending overlay, skid and boost
	 * timers are driven from the player's stepPhysics, while speedSlack and lastAccel are written
	 * in move and read by whichever racer runs next.
	 */
	static int bobOffset;
	static int bobTimer;
	static int cooldown;
	static int speedSlack;
	static int thresholdIndex;
	/**
	 * The pending overlay: animation pendingItem plays on effectSprite until pendingTimer passes
	 * pendingLimit, and -1 means none. setPending lets a lower pendingPriority number replace a
	 * running overlay.
	 */
	static int pendingItem;
	static int pendingTimer;
	static int pendingLimit;
	static boolean pendingRepeat;
	static int pendingPriority;
	static int skidState;
	static int skidTimer;
	/**
	 * Rows are indexed by racer slot. Column 2 picks the speed-table row in think and the mode-4/5
	 * wobble in steer, and applyAction compares it between slots; resetRacers copies column 1 into
	 * column 0.
	 */
	static int[][] rankTable;
	static int lastAccel;
	static int turnInput;
	static int boostTimer2;
	static int engineTimer;
	static int boostTimer;
	static int[] scoreBuckets = new int[10];
	/**
	 * Right shift applied to much of the item damage aimed at team 1 racers. At 0 the damage stays
	 * whole and at 1 it is halved, for example 20 >> 1 = 10.
	 */
	static int difficultyShift = 0;
	static int hudMode = 0;
	/**
	 * Ten rising-popup slots for the player, where 0 means free. resolveCollision starts a free
	 * slot at 1, and drawPlayer draws the popup that many pixels above the bike, adds 8 per draw
	 * and frees the slot once it passes 60.
	 */
	static int[] hitFlashTimers = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * Animation cursor written by selectFrame and advanceAnimation. id is the animation, frameStep
	 * the step within it, frameIndex the frame drawn by render, frameTimer the ticks left on the
	 * step, and offsetX/offsetY the step's anchor.
	 */
	public int id;
	int frameStep;
	byte offsetX, offsetY;
	public short screenX, screenY;

	/**
	 * usesSheet selects drawing from spriteSheet and usesImage selects drawing regions of image
	 * cut by tileRects. setSprite turns on the first and clears the second.
	 */
	boolean usesSheet;
	boolean usesImage;
	Sprite spriteSheet;
	Image image;

	boolean active;
	/**
	 * Index into Game.racers, rankTable and the per-racer sprite arrays. reset sets -1 (2 for
	 * playerKind 1), and resetRacers assigns the real index.
	 */
	int slot;
	/**
	 * Twelve tuning shorts copied by copyFrom. [0] and [1] divide the yaw change while turning and
	 * while releasing, [6 + steerDir] and [6 - steerDir] are the left and right half-widths for
	 * the current lean (indices 4..8), and [9] is the length used in collisions.
	 */
	short[] shapeData;
	int accelRate;
	int topSpeed;
	int[] speedThresholds;
	/**
	 * Index into gearSpeeds that picks targetSpeed. 1 is normal running, 2 and 3 are boost gears
	 * entered through enterBoostGear, and 0 is entered by a positive input flag 2 and at the
	 * finish.
	 */
	int gearState;
	int forwardSpeed;
	int targetSpeed;
	int speedDelta;
	public int mirrorFlags;
	/**
	 * True only for the move call in which airTime came back to 0, bounce landings included.
	 */
	boolean landed;
	int offRoadFlags;
	int trackSide;
	/**
	 * While spinning, move keeps forwardSpeed and yawRate unchanged, resolveCollision skips this
	 * racer, and think stops replacing targetSpeed.
	 */
	boolean spinning;
	int spinTimer;
	boolean crashed;
	/**
	 * Offset units covered in the last move, computed as (effectiveSpeed*dt >> 12) / 40.
	 */
	int trackStep;
	/**
	 * Both are kept within -130..130. rollAngle adds to lateral drift on the ground, and
	 * rollTarget feeds the yaw easing and the camera angleOffset.
	 */
	int rollAngle;
	int rollTarget;
	/**
	 * Used two ways. For racers it scales steering (the turn size in stepPhysics, the yaw decay in
	 * move and the lean thresholds). For spawned track objects it holds the source segment whose
	 * trackEvents entry is overwritten on pickup or expiry.
	 */
	int itemTrack;
	int yawRate;
	/**
	 * Lean level from -2 to 2, set with hysteresis in stepPhysics. It also shifts which shapeData
	 * half-widths apply.
	 */
	int steerDir;
	int prevPose;
	int prevSteerDir;
	/**
	 * Previous-tick copies, saved at the start of move or in updateEnd. resolveCollision sweeps
	 * from them and checkTrackHits scans the segments entered since prevTrackIndex.
	 */
	int trackIndex, prevTrackIndex;
	int lateralPos, prevLateralPos;
	int trackOffset, prevTrackOffset;
	/**
	 * Height above the road, where 0 means grounded. peakAir is the highest value of the current
	 * jump and sizes the landing shake.
	 */
	int airTime;
	int peakAir;
	int trackLap, prevTrackLap;
	int projX;
	int projY;
	/**
	 * Projected size from projectTo, capped at 4000. It picks the size variant of effects and
	 * scales images.
	 */
	int scale;
	int sideOffset;
	int actionKind;
	/**
	 * Vertical speed with 12 fraction bits. It is reduced by dt*2200 each airborne tick.
	 */
	int verticalVel;
	int frameIndex;
	int frameTimer;

	/**
	 * looping false plays an animation once and then sets finished. With finishOnEnd set, looping
	 * is turned back on at that point, so the next animation loops by default.
	 */
	public boolean looping = true;
	public boolean finishOnEnd = true;
	public boolean finished = false;
	/**
	 * Bit 1 hides the sprite in render.
	 */
	public int drawFlags = 0;

	/**
	 * Item action in progress, or -1 for none. stepPhysics and think clear it once the item sprite
	 * finishes.
	 */
	int state = -1;
	/**
	 * poseTarget is the wanted lean pose, from 0 at the most negative yaw to 8 at the most
	 * positive with 4 upright. 9 and 10 are special poses. drawPlayer restarts the sprites only
	 * when pose differs from poseTarget.
	 */
	int poseTarget = 4;
	int pose = 3;
	/**
	 * steerBias is the turn input that think passes to move, usually -100, 0 or 100. steerMode
	 * (0..5) is the behaviour chosen by steer, and wobble is added to the speed-table value in
	 * think.
	 */
	int steerBias = 0;
	int steerMode = 0;
	int wobble = 0;
	int team = 0;
	int animId = -1;
	int itemCount = 0;
	/**
	 * Timed status effect that lasts effectState seconds from effectStart. 2 slows or holds the
	 * gear, 3 blocks steering and 5 reverses the steering keys.
	 */
	int effectState = 0;
	long effectStart = 0L;
	int itemType = -1;
	/**
	 * Hits still absorbed by a shield. takeDamage and resolveCollision spend one per hit, and
	 * stateArg is the shield frame drawn by drawItemEffect.
	 */
	int shieldHits = 0;
	int stateArg = 0;
	int markerX = 0;
	int markerY = 0;
	int markerStep = -1;
	/**
	 * stunned marks a hit whose animation is still playing. pendingDamage collects the damage
	 * until resolveHit applies it.
	 */
	boolean stunned = false;
	int targetId = 0;
	int attackTarget = 0;
	int pendingDamage = 0;
	/**
	 * Bounce state used by applyCombo. comboTimer counts a delay down to comboLimit, comboFlash
	 * sizes the lift, and comboCount counts the steps.
	 */
	int comboTimer = 0;
	int comboFlash = 5;
	int comboLimit = 50;
	boolean comboActive = false;
	int comboCount = 0;
	boolean animLocked = false;
	int imageSlot = 0;
	boolean usesClip = false;
	int[] clipRect = new int[4];
	/**
	 * Life starts at 200. hitTimer counts down after damage so drawing can alternate, and maxLife
	 * caps healing in takeDamage.
	 */
	int life = 200;
	int hitTimer = 0;
	int maxLife = 0;
	int opponentIndex = 0;
	int progressKey = 0;
	int itemWait = 0;
	/**
	 * 1 for objects spawned from a track event, 0 for roadside objects. projectTo doubles the base
	 * size for 1.
	 */
	int spawnKind = 0;

	int playerKind;
	/**
	 * Target speeds per gearState. Only instances with a positive playerKind allocate it, and
	 * reset and copyFrom dereference it.
	 */
	int[] gearSpeeds;
	int spriteType;

	/**
	 * Signed distance from position 2 to position 1 in offset units, 1024 per segment. Only the
	 * sign of the lap difference counts, so being any number of laps ahead adds one track length.
	 * Example with config[18] = 200: lap 1 index 3 offset 100 against lap 1 index 2 offset 900
	 * gives (0 + 1) << 10 + 100 - 900 = 224.
	 */
	private static int positionKey(int lap1, int index1, int offset1, int lap2, int index2, int offset2) {
		return (((lap1 - lap2 > 0 ? 1 : lap1 - lap2 == 0 ? 0 : -1) * Game.config[18] + (index1 - index2) << 10) + offset1 - offset2);
	}

	/**
	 * Creates a new instance of Racer
	 */
	public Racer() {
	}

	/**
	 * The kind is stored through a byte cast. Only positive kinds get the four-entry gearSpeeds
	 * array that reset and copyFrom need. A negative startFrame leaves the animation cursor unset.
	 */
	public Racer(int playerKind, int spriteType, int startFrame, Sprite sheet, boolean looping) {
		this.playerKind = (byte) playerKind;
		if (playerKind > 0) {
			gearSpeeds = new int[4];
		}
		this.spriteType = spriteType;
		if (startFrame >= 0) {
			setFrame(startFrame);
		}
		this.looping = looping;
		setSprite(sheet);
	}

	/**
	 * Plain animated sprite. playerKind -1 sends draw to the default render path and gives no
	 * gearSpeeds.
	 */
	public Racer(int spriteType, int startFrame, Sprite sheet, boolean looping) {
		this.playerKind = -1;
		this.spriteType = spriteType;
		if (startFrame >= 0) {
			setFrame(startFrame);
		}
		this.looping = looping;
		setSprite(sheet);
	}

	/**
	 * Runs item action 'action' for this racer and plays it on 'itemSprite'. A target of -1 means the
	 * player everywhere below, because hitTarget(-1, ...) hits Game.player. arg is the start frame
	 * for every action except 1, 6 and 10.
	 */
	private void applyAction(int action, int arg, Racer itemSprite) {
		if (action != 1 && action != 6) {
			// The player shows pose 10 while any non-shield item plays. drawPlayer picks the pose
			// up and stepPhysics sets it back to 4 when the item sprite finishes.
			if (playerKind == 1) {
				poseTarget = 10;
			}
		}
		if (playerKind == 1) {
			// shift the remaining items one slot forward
			for (int slotIndex = Game.selectedItemSlot; slotIndex < Game.itemSlotCount - 1; slotIndex++) {
				if (Game.itemSlots[slotIndex + 1] == 0) {
					Game.itemSlotFilled[slotIndex] = false;
					Game.itemSlots[slotIndex] = 0;
					break;
				}
				Game.itemSlots[slotIndex] = Game.itemSlots[slotIndex + 1];
			}
			// After the shift the last slot is emptied, whether or not the loop stopped early at
			// an empty slot.
			Game.itemSlots[Game.itemSlotCount - 1] = 0;
			Game.itemSlotFilled[Game.itemSlotCount - 1] = false;

			// Only actions 0, 3, 5, 7, 9 and 10 add their itemScores entry; shields and heals
			// score nothing.
			switch (action) {
				case 0:
					Game.itemScore += Game.itemScores[0];
					break;
				case 3:
					Game.itemScore += Game.itemScores[3];
					break;
				case 5:
					Game.itemScore += Game.itemScores[5];
					break;
				case 7:
					Game.itemScore += Game.itemScores[7];
					break;
				case 9:
					Game.itemScore += Game.itemScores[9];
					break;
				case 10:
					Game.itemScore += Game.itemScores[10];
					break;
			}
		}
		state = action;
		// Shared scratch arrays for target selection. They are zeroed first so values from the
		// previous call are not reused.
		for (int i = 0; i < 3; i++) {
			Game.sortedDistances[i] = 0;
			Game.racerDistances[i] = 0;
		}
		int target;
		// With five actors the racers at indices 0, 2 and 4 form one side. Entries hold the
		// negated distanceTo, so a racer ahead of this one is positive, and a racer behind or out
		// (-1) adds to count.
		if (Game.activeActorCount == 5) {
			if (team == 0) {
				int count = 0;
				for (int i = 0; i < 3; i++) {
					if (Game.racers[i * 2].life == 0) {
						Game.racerDistances[i] = -1;
						count++;
					} else {
						Game.racerDistances[i] = -distanceTo(Game.racers[i * 2]);
						if (Game.racerDistances[i] < 0) {
							count++;
						}
					}
					Game.sortedDistances[i] = Game.racerDistances[i];
				}
				// Sorted ascending, index count is the first entry that is not negative, which is
				// the nearest racer ahead. Example: entries -1 (out), -300 (behind) and 500 give
				// count 2, sorted -300, -1, 500, so the racer 500 ahead is chosen. With all three
				// behind, the cap of 2 picks the nearest one behind.
				int rank = count > 2 ? 2 : count;
				Game.sortInts(Game.sortedDistances);
				target = -1;
				for (int i = 0; i < 3; i++) {
					// If the matched racer is out, target stays -1 and the fallback below applies.
					if (Game.racerDistances[i] == Game.sortedDistances[rank]) {
						if (Game.racers[i * 2].life != 0) {
							target = i * 2;
						}
						break;
					}
				}
				if (target == -1) {
					// fall back to the first racer still in the race
					target = 0;
					for (int i = 0; i < 3; i++) {
						if (Game.racers[i * 2].life != 0) {
							target = i * 2;
							break;
						}
					}
				}
			} else {
				// Entry 0 here is the player, and entries 1 and 2 come from racers 2 and 4. If the
				// player's entry matches, target becomes racers[1] only on stage 0 with a roll
				// above 60; otherwise it stays -1, which hitTarget treats as the player.
				int count = 0;
				for (int i = 1; i < 3; i++) {
					if (Game.racers[i * 2].life == 0) {
						Game.racerDistances[i] = -1;
						count++;
					} else {
						Game.racerDistances[i] = -distanceTo(Game.racers[i * 2]);
						if (Game.racerDistances[i] < 0) {
							count++;
						}
					}
					Game.sortedDistances[i] = Game.racerDistances[i];
				}
				Game.racerDistances[0] = -distanceTo(Game.player);
				Game.sortedDistances[0] = Game.racerDistances[0];
				Game.sortInts(Game.sortedDistances);
				target = -1;
				for (int i = 0; i < 3; i++) {
					if (Game.racerDistances[i] == Game.sortedDistances[count]) {
						if (i == 0) {
							if (Game.stage == 0 && Game.randomRange(0, 100) > 60 && Game.racers[1].life > 0) {
								target = 1;
							}
						} else if (Game.racers[i * 2 - 1].life != 0) {
							target = i * 2 - 1;
						}
						break;
					}
				}
			}
		} else {
			// With fewer actors, team 0 always aims at racers[1]. Team 1 picks a random index and
			// switches to -1 (the player) when the roll is 1 or lands on a racer with no life.
			if (team == 0) {
				target = 1;
			} else {
				target = Game.randomRange(0, 3);
				if (target == 1) {
					target = -1;
				} else if (Game.racers[target].life == 0) {
					target = -1;
				}
			}
		}
		targetId = target;

		// attackTarget is read only by action 7 and is chosen by rankTable column 2 rather than
		// distance. In game mode 1 past stage 5, team 0 aims at slot 1; in other cases team 0
		// takes whichever of slots 0, 2 and 4 has the largest value. Team 1 takes the larger of a
		// slot pair only when playerPosition is not 5 and is within that pair's values; otherwise
		// it gets -1, or on stage 0 sometimes slot 1.
		attackTarget = Game.gameMode == 1 && Game.stage > 5
				? (team == 1
				? (Game.playerPosition != 5 && (Game.playerPosition <= rankTable[0][2] || Game.playerPosition <= rankTable[2][2]))
				? (rankTable[0][2] > rankTable[2][2] ? 0 : 2)
				: -1 : 1) : (team == 1 ? (Game.playerPosition != 5 && (Game.playerPosition <= rankTable[1][2] || Game.playerPosition
				<= rankTable[3][2])) ? (rankTable[1][2] > rankTable[3][2] ? 1 : 3)
				: (Game.stage == 0 && Game.randomRange(0, 100) > 60 && Game.racers[1].life > 0)
				? 1
				: -1
				: (rankTable[0][2] > rankTable[2][2] && rankTable[0][2]
				> rankTable[4][2])
				? 0 : rankTable[2][2] > rankTable[4][2] ? 2 : 4);
		switch (state) {

			// Only playerKind 1 deals this damage. Every user writes track event 11 at its own
			// segment and lateral position, and when the player crosses that segment
			// checkTrackHits spawns object kind 11 twenty segments further on.
			case 0:
				if (playerKind == 1) {
					if (Game.stage <= 5) {
						Game.racers[Game.randomRange(0, 3) * 2].takeDamage(10);
					} else {
						Game.racers[1].takeDamage(10 >> difficultyShift);
					}
				}
				Game.trackEvents[trackIndex] = 11;
				Game.trackEventX[trackIndex] = (short) lateralPos;
				break;
			// The shield absorbs one hit here and three for action 6. stateArg keeps arg as the
			// overlay frame, while the item sprite itself restarts at 0 below.
			case 1:
				shieldHits = 1;
				stateArg = arg;
				break;
			// Target -1 hits the player and plays this racer's taunt id
			// actorIndexTable[stage][slot] + 14 through setAnimId. Otherwise both racers record
			// the action in animId, and team 1 targets take the shifted damage.
			case 3:
				if (targetId == -1) {
					hitTarget(-1, 20, 0x3, 0x6);
					setAnimId(Game.actorIndexTable[Game.stage][slot] + 0xe);
				} else {
					Game.racers[targetId].animId = state;
					setAnimId(state);
					if (Game.racers[targetId].team == 0) {
						hitTarget(targetId, 20, 0x3, 0x6);
					} else {
						hitTarget(targetId, 20 >> difficultyShift, 0x3, 0x6);
					}
				}
				break;
			// Negative damage heals 25. takeDamage skips the shield for it and caps life at
			// maxLife.
			case 4:
				takeDamage(-0x19);
				break;
			// Like action 0, but playerKind 1 hits all three opposing racers or racers[1], and the
			// event left on the track is 10.
			case 5:
				if (playerKind == 1) {
					if (Game.stage <= 5) {
						Game.racers[0].takeDamage(10 >> difficultyShift);
						Game.racers[2].takeDamage(10 >> difficultyShift);
						Game.racers[4].takeDamage(10 >> difficultyShift);
					} else {
						Game.racers[1].takeDamage(10 >> difficultyShift);
					}
				}
				Game.trackEvents[trackIndex] = 10;
				Game.trackEventX[trackIndex] = (short) lateralPos;
				break;
			case 6:
				shieldHits = 3;
				stateArg = arg;
				break;

			// Heavier version of action 3 that deals 60 to attackTarget instead of targetId.
			case 7:
				if (attackTarget == -1) {
					hitTarget(-1, 60, 0x3, 0x6);
					setAnimId(Game.actorIndexTable[Game.stage][slot] + 0xe);
				} else {
					Game.racers[attackTarget].animId = state;
					setAnimId(state);
					if (Game.racers[attackTarget].team == 0) {
						hitTarget(attackTarget, 60, 0x3, 0x6);
					} else {
						hitTarget(attackTarget, 60 >> difficultyShift, 0x3, 0x6);
					}
					System.out.println("Life  " + Game.racers[attackTarget].life);
				}
				break;
			case 8:
				takeDamage(-0x4b);
				break;
			// Team 1 users hit the player and two racers for a full 30. Team 0 users hit the
			// opposing racers with the shifted amount.
			case 9:
				if (team == 1) {
					if (Game.stage <= 5) {
						Game.player.takeDamage(30);
						Game.racers[1].takeDamage(30);
						Game.racers[3].takeDamage(30);
					} else {
						Game.player.takeDamage(30);
						Game.racers[0].takeDamage(30);
						Game.racers[2].takeDamage(30);
					}
					break;
				}
				if (Game.stage <= 5) {
					Game.racers[0].takeDamage(30 >> difficultyShift);
					Game.racers[2].takeDamage(30 >> difficultyShift);
					Game.racers[4].takeDamage(30 >> difficultyShift);
				} else {
					Game.racers[1].takeDamage(30 >> difficultyShift);
				}
				break;

			// The player gets hit animation 13. Racers get 14, which hitTarget uses without the
			// size step.
			case 10:
				if (targetId == -1) {
					hitTarget(-1, 20, 0x3, 0xd);
					setAnimId(Game.actorIndexTable[Game.stage][slot] + 0xe);
				} else {
					setAnimId(state);
					if (Game.racers[targetId].team == 0) {
						hitTarget(targetId, 20, 0x3, 0xe);
					} else {
						hitTarget(targetId, 20 >> difficultyShift, 0x3, 0xe);
					}
					Game.racers[targetId].animId = state;
				}
				break;

			default:
				break;
		}
		// Shield actions and action 10 start the item sprite at frame 0; every other action starts
		// it at arg.
		if (action == 1 || action == 6 || action == 10) {
			itemSprite.setFrame(0);
		} else {
			itemSprite.setFrame(arg);
		}
	}

	/**
	 * Advances one tick of dt. It eases forwardSpeed toward targetSpeed, updates yawRate from
	 * turn, shifts lateralPos, advances along the track, runs the jump arc and sets offRoadFlags.
	 * The prev fields are saved first so collision sweeps start from the old position. While
	 * spinning, speed and yaw stay as they are and only the position integrates.
	 */
	private void move(int dt, int turn, boolean useLateral) {
		prevLateralPos = lateralPos;
		prevTrackOffset = trackOffset;
		prevTrackIndex = trackIndex;
		prevTrackLap = trackLap;
		int startSpeed = this.forwardSpeed;
		if (!spinning) {
			// targetSpeed 0 coasts down by topSpeed*dt >> 15 per tick and stops at 0.
			if (targetSpeed == 0) {
				speedDelta = -((topSpeed * dt) >> 15);
				this.forwardSpeed += speedDelta;
				if (this.forwardSpeed < 0) {
					this.forwardSpeed = 0;
				}
			} else {
				// Otherwise speed moves by a fraction of the gap to targetSpeed, with the fraction
				// accelRate*dt >> 12 clamped to 0..4096 (4096 meaning the whole gap), and then
				// gains a fixed dt*2000 >> 12. speedDelta records only the eased part. Example:
				// accelRate 2048 and dt 1024 give 512, so one eighth of the gap.
				int rate = this.accelRate;
				speedDelta = forwardSpeed;
				int oldSpeed = this.forwardSpeed;
				this.forwardSpeed = oldSpeed + (((Math.min(Math.max((rate * dt) >> 12, 0), 4096)) * (targetSpeed - this.forwardSpeed))
						>> 12);
				speedDelta = this.forwardSpeed - speedDelta;
				this.forwardSpeed += ((dt * 2000) >> 12);
			}
			// With no turn, yawRate decays toward 0 by itemTrack*dt/shapeData[1] and snaps to 0
			// once a step would overshoot.
			if (turn == 0) {
				int decay = (itemTrack * dt) / shapeData[1];
				if (Math.abs(decay) >= Math.abs(yawRate)) {
					yawRate = 0;
				} else if (yawRate < 0) {
					yawRate = decay + yawRate;
				} else if (yawRate > 0) {
					yawRate = yawRate - decay;
				}
			} else {
				// Turning eases yawRate toward ±2061 by the gap plus 15*rollTarget, divided by
				// shapeData[0]. A zero step is raised to ±1 so a small dt still makes progress,
				// and airborne racers turn twice as fast.
				int targetYaw;
				if (turn > 0) {
					targetYaw = 2061;
				} else {
					targetYaw = -2061;
				}
				int yawStep = ((targetYaw - yawRate) + 15 * rollTarget) * dt / shapeData[0];
				if (yawRate != targetYaw && yawStep == 0) {
					if (targetYaw >= 0) {
						yawStep = 1;
					} else {
						yawStep = -1;
					}
				}
				yawRate = airTime != 0 ? (yawStep << 1) + yawRate : yawRate + yawStep;
			}
		}

		// Above 261688 the player loses the larger half of the excess for drift and progress.
		// Example: 271688 gives excess 10000, slack 5000 and effectiveSpeed 266688. speedSlack is
		// static, so other kinds subtract the player's last value.
		if (playerKind == 1) {
			if (startSpeed > 261688) {
				speedSlack = startSpeed - 261688 - (startSpeed - 261688 >> 1);
			} else {
				speedSlack = 0;
			}
		}
		int effectiveSpeed = startSpeed - speedSlack;
		if (useLateral) {
			// Curve push: trackCurve scaled by effectiveSpeed moves lateralPos outward. Only the
			// player passes useLateral, and the static lastAccel keeps the push for beginSpin and
			// resolveCollision.
			int accel = ((Game.trackCurve[trackIndex] << 12) / 91 * (((effectiveSpeed << 12) / 91022 * 1100) >> 12)) >> 12;
			this.lateralPos += (accel * dt) >> 12;
			lastAccel = accel;
		}
		if (forwardSpeed != 0) {
			// On the ground, drift is rollAngle plus yawRate*dt >> 13. In the air rollAngle is
			// ignored and yaw counts for half as much per unit.
			int drift = rollAngle;
			drift += (yawRate * dt) >> 13;

			if (airTime == 0) {
				this.lateralPos = lateralPos + drift;
			} else {
				this.lateralPos = lateralPos + ((((yawRate >> 1) * dt)) >> 12);
			}
		}
		trackStep = (((effectiveSpeed * dt) >> 12) / 40);

		// The slope before and after the step is compared to detect a launch.
		int oldSlope = Game.trackSlope[trackIndex];
		advanceTrack(trackStep);
		sideOffset = Game.trackSlope[trackIndex];
		landed = false;
		if (airTime == 0) {
			// a sudden drop in slope launches the racer into the air
			if (oldSlope - sideOffset > 22) {
				// Launch speed comes from the old slope's sine times the step rate. airTime starts
				// at the height gained in dt minus the fall of the new slope over trackOffset.
				verticalVel = Game.sineTable[512 - oldSlope & 0x7ff] * trackStep / dt;
				airTime = (verticalVel >> 12) * dt >> 12;
				airTime -= Game.sineTable[512 - sideOffset & 0x7ff] * trackOffset >> 12;
				peakAir = airTime;
			}
		} else {
			// In the air: integrate the height, subtract how far the road falls under the new
			// slope, track peakAir, then apply gravity of dt*2200.
			airTime += (verticalVel >> 12) * dt >> 12;
			airTime -= Game.sineTable[512 - sideOffset & 0x7ff] * trackStep >> 12;
			if (airTime > peakAir) {
				peakAir = airTime;
			}
			verticalVel -= dt * 2200;
			// On touchdown below -4915200, a crashed racer still moving bounces with a quarter of
			// the speed reversed, and a racer on flat road bounces with a third. Either bounce
			// sets airTime 1 and stays airborne. Anything else settles at 0.
			if (airTime <= 0) {
				landed = true;
				if (crashed && forwardSpeed > 0 && verticalVel < -4915200) {
					verticalVel = -verticalVel / 4;
					airTime = 1;
				} else if (verticalVel < -4915200 && sideOffset == 0) {
					verticalVel = -(verticalVel / 3);
					airTime = 1;
				} else {
					verticalVel = 0;
					airTime = 0;
				}
			}
		}

		this.offRoadFlags = 0;
		// Half-widths come from shapeData around index 6, shifted by the current lean steerDir.
		int leftEdge = this.lateralPos - this.shapeData[this.steerDir + 6];
		int rightEdge = this.lateralPos + this.shapeData[6 - this.steerDir];
		int leftLimit = leftBound();
		// offRoadFlags 1 means partly past an edge and 2 means fully past it. trackSide records
		// the last edge crossed (1 left, 2 right) and is never cleared here.
		if (leftEdge < leftLimit) {
			this.trackSide = 1;
			if (rightEdge < leftLimit) {
				this.offRoadFlags = 2;
			} else {
				this.offRoadFlags = 1;
			}
		}
		int rightLimit = rightBound();
		if (rightEdge > rightLimit) {
			this.trackSide = 2;
			if (leftEdge > rightLimit) {
				this.offRoadFlags = 2;
			} else {
				this.offRoadFlags = 1;
			}
		}
	}

	private void setSprite(Sprite sheet) {
		usesSheet = true;
		usesImage = false;
		spriteSheet = sheet;
	}

	/**
	 * Draws this racer's active item at (x, y): the shield overlay, then the item sprite. Shields,
	 * and for non-player kinds actions 0 and 5, draw no item sprite. An item sprite on animation
	 * 10 is ended at once and switches the game to state 0x30 instead of drawing.
	 */
	private void drawItemEffect(Racer itemSprite, int x, int y) {
		if (shieldHits > 0) {
			int sizeOffset;
			if (playerKind != 1) {
				// Scale strictly between 800 and 2000 picks the middle size and below 800 the
				// smallest. Exactly 800, like scales of 2000 and above, uses offset 0.
				if (scale > 800 && scale < 2000) {
					sizeOffset = 1;
				} else if (scale < 800) {
					sizeOffset = 2;
				} else {
					sizeOffset = 0;
				}
			} else {
				sizeOffset = 0;
			}
			itemSprite.drawFrameAt(Game.graphics, (short) x, (short) y, stateArg + sizeOffset, 6);
		}
		// Clipping is reset because the part-by-part draws leave the clip on the last part.
		Game.graphics.setClip(0, 0, 240, 320);

		if (state != -1) {
			if (state == 1 || state == 6 || (playerKind != 1 && (state == 0 || state == 5))) {
			} else {
				if (itemSprite.id == 0xa) {
					itemSprite.finished = true;
					state = -1;
					Game.changeState(0x30);
				} else {
					Game.drawSprite(itemSprite, (short) x, (short) y, true);
				}

			}
			// For the player, the HUD sprite is set to frame 2 while an item plays, and drawPlayer
			// returns hudMode to 0 when it finishes. In mode 4, attacking items also show
			// attackCount on the backdrop.
			if (playerKind == 1) {
				hudMode = 2;
				Game.hudSprite.setFrame(hudMode);
				if (Game.gameMode == 4) {
					if (state == 3 || state == 7 || state == 9
							|| state == 0xa) {
						Game.backdrop.drawAt(Game.graphics, 120, 160, 0x5d);
						Game.drawNumber(Game.backdrop, 135, 160, Game.attackCount, 0x2f);
					}
				}
			}
		}

	}

	/**
	 * Starts overlay animation item for limit time units unless one with a lower or equal priority
	 * number is running. pendingRepeat is cleared, so tickPending ends the overlay once its time
	 * is up.
	 */
	static void setPending(int item, int limit, boolean unusedFlag, int priority) {
		if (Racer.pendingItem == -1 || Racer.pendingPriority > priority) {
			Racer.pendingItem = item;
			pendingTimer = 0;
			Racer.pendingLimit = limit;
			pendingRepeat = false;
			Racer.pendingPriority = priority;
		}
	}

	/**
	 * Draws the hit sequence on victim and settles pendingDamage. A stunned victim first plays
	 * stunSprite. When that ends, a shield charge cancels the stun; without one, hitFxSprite plays
	 * and may start the combo bounce.
	 */
	private void resolveHit(Racer victim, Racer stunSprite, Racer hitFxSprite, int x, int y) {
		// The player under effect states other than 0, 1 and 3 shows only hitSprite, and any stun
		// waits until the effect ends.
		if (Game.player.effectState != 0 && Game.player.effectState != 3 && Game.player.effectState != 1 && victim == Game.player) {
			Game.drawSprite(Game.hitSprite, (short) x, (short) y, true);
		} else if (victim.stunned) {
			if (!stunSprite.finished) {
				Game.drawSprite(stunSprite, (short) x, (short) y, true);
			} else if (shieldHits > 0) {
				shieldHits--;
				victim.stunned = false;
				comboActive = false;
			} else {
				Game.drawSprite(hitFxSprite, (short) x, (short) y, true);

				// The bounce starts once per hit, and only for hit effects below animation 13.
				// comboTimer starts at comboLimit + 15 so applyCombo first counts down 15 ticks.
				if (comboTimer == 0 && !comboActive) {
					if (hitFxSprite.id < 0xd) {
						comboTimer = comboLimit + 15;
						comboActive = true;
					}
				}
			}
			int dist = positionKey(victim.trackLap, victim.trackIndex, victim.trackOffset, Game.player.prevTrackLap,
					Game.player.prevTrackIndex, Game.player.prevTrackOffset);
			// This matches the hitTarget window. Inside -500..6500 of the player's previous
			// position, damage waits until the hit effect finishes. Outside it, or once the effect
			// ends, pendingDamage is applied and effect 2 starts.
			if (hitFxSprite.finished || dist < -500 || dist > 6500) {
				victim.takeDamage(pendingDamage);
				pendingDamage = 0;
				victim.stunned = false;
				victim.effectState = 2;
				victim.effectStart = System.currentTimeMillis();
				comboActive = false;
				Game.drawFlags |= 0x6;
			}
		}
	}

	/**
	 * Maps step in 0..limit onto the steps of animation 'frame' and returns true once the last
	 * step is reached. Example: 6 steps, limit 4608, step 2304 gives step 3. Any step of 4608 or
	 * more gives step 5 and returns true. A null sprite draws nothing and returns false.
	 */
	private static boolean placeFrame(Racer sprite, int frame, int x, int y, int step, int limit) {
		boolean lastStep = false;
		if (sprite != null) {
			short start = frameOffsets[sprite.spriteType][frame];
			int count = frameOffsets[sprite.spriteType][frame + 1] - start;
			step = step * count / limit;
			if (step > count - 1) {
				step = count - 1;
				lastStep = true;
			}
			// setFrame restarts the animation, and selectFrame then jumps to the computed step, so
			// this drawing follows step rather than frame timers.
			sprite.setFrame(frame);
			sprite.selectFrame(frame, step, x, y);
			sprite.draw(Game.graphics);
		}
		return lastStep;
	}

	/**
	 * Positive when this racer is ahead of other, in positionKey units.
	 */
	private int distanceTo(Racer other) {
		return positionKey(trackLap, trackIndex, trackOffset, other.trackLap, other.trackIndex, other.trackOffset);
	}

	/**
	 * Draws Game.player and its rider at (x, y) with the combo bounce. It then draws the hit
	 * sequence, the rising popups, the item overlay and the HUD, and in state 0x26 a marker 70
	 * pixels above the bike.
	 */
	private void drawPlayer(int x, int y) {
		// The sprites restart only when the pose changes, so a held pose keeps animating between
		// calls. The rider uses the same pose shifted by riderFrameOffset.
		if (poseTarget != pose) {
			pose = poseTarget;
			Game.player.setFrame(pose);
			Game.playerRider.setFrame(pose + Game.riderFrameOffset);
		}
		Game.graphics.setClip(0, 0, 240, 320);

		int riderY = y;

		// The bounce is suppressed while a shield is up, and the hit effects below stay at the
		// unbounced y.
		if (shieldHits == 0) {
			riderY = applyCombo(riderY, 12);
		}

		Game.drawSprite(Game.player, (short) x, (short) riderY, true);
		Game.drawSprite(Game.playerRider, (short) x, (short) riderY, true);
		resolveHit(Game.player, Game.playerHitSprite, Game.playerHitFxSprite, x, y);
		for (int i = 0; i < hitFlashTimers.length; i++) {
			if (hitFlashTimers[i] != 0) {
				Game.playerHitFxSprite.drawFrameAt(Game.graphics, (short) x, (short) y - hitFlashTimers[i], 0x4b, 0x7);
				hitFlashTimers[i] += 8;
				if (hitFlashTimers[i] > 60) {
					hitFlashTimers[i] = 0;
				}
			}
		}
		drawItemEffect(Game.playerItemSprite, x, y);
		// The HUD sprite draws only during action 0, and hudMode drops back to 0 once the sprite
		// finishes.
		if (Game.player.state == 0) {
			if (hudMode == 2) {
				Game.drawSprite(Game.hudSprite, (short) x, (short) y, true);
				if (Game.hudSprite.finished) {
					hudMode = 0;
				}
			}
		}
		if (Game.gameState == 0x26) {
			Game.cursorSprite.drawFrameAt(Game.graphics, x, y - 70, 2, 4);
			if (Game.gameMode == 1) {
				Game.cursorSprite.drawFrameAt(Game.graphics, x, y - 70, Game.playerCharacterByStage[Game.stage] + 0x39, 0x7);
			} else {
				Game.cursorSprite.drawFrameAt(Game.graphics, x, y - 70, Game.menuSelections[0x11] + 0x39, 0x7);
			}
		}

	}

	/**
	 * Returns y lifted by the combo bounce. While comboTimer is above comboLimit it only counts
	 * down. At comboLimit, comboFlash grows by limit - 5*comboCount per call, so the step shrinks
	 * by 5 each time and the lift rises and then falls. Example with limit 12 from 0: comboFlash
	 * goes 12, 19, 21, 18, 10, -3, -21, and then the sum turns negative and both reset. The 7th
	 * step shakes for the player, the 6th for others.
	 */
	private int applyCombo(int y, int limit) {
		if (comboTimer > 0 && comboTimer + comboFlash * 5 > 0) {
			if (comboTimer > comboLimit) {
				comboTimer--;
				comboCount = 0;
			} else {
				y -= comboTimer + comboFlash * 5;

				if (comboFlash < limit * 4 && comboTimer == comboLimit) {
					comboFlash += limit - comboCount * 5;
					if (comboFlash == limit * 4) {
						comboTimer = comboLimit - 1;
					}
				} else if (comboTimer == comboLimit - 1) {
					comboFlash -= limit - comboCount * 5;
				}
				comboCount++;
				if (comboCount == 7 && playerKind == 1 || (comboCount == 6 && playerKind != 1)) {
					Game.shake(0x666, 0, 3, 4);
				}
			}
		} else {
			comboTimer = 0;
			comboFlash = 0;
		}
		return y;
	}

	/**
	 * Absolute position as one number: (lap*config[18] + index)*1024 + offset. Example: length
	 * 200, lap 1, index 3 and offset 10 give 203*1024 + 10 = 207882.
	 */
	private static int trackKey(int lap, int index, int offset) {
		return (Game.config[18] * lap + index << 10) + offset;
	}

	/**
	 * Jumps to a step of animation frameId, wrapped modulo its step count, and loads that step's
	 * frame, duration and anchor. It clears finished so the animation can replay. An empty
	 * animation changes only the screen position.
	 */
	private void selectFrame(int frameId, int step, int x, int y) {
		screenX = (short) x;
		screenY = (short) y;
		if (spriteType != -1) {
			short start = frameOffsets[spriteType][frameId];
			int count = frameOffsets[spriteType][frameId + 1] - start;
			if (count != 0) {
				int index = step % count;
				frameIndex = frameIndices[spriteType][start + index] & 0xff;
				frameTimer = frameDurations[spriteType][start + index] & 0xff;

				offsetX = frameAnchors[spriteType][start + index << 1];
				offsetY = frameAnchors[spriteType][(start + index << 1) + 1];
				frameStep = index;
				id = frameId;
				finished = false;
			}
		}
	}

	/**
	 * Example check: edge = -1000 + 100 = -900, plus 1*300 = -600.
	 */
	private int leftBound() {
		// Bits 2-3 of trackWalls narrow the left edge by whole lane widths. The base edge sits 100
		// inside the half-width config[8]. Example: half-width 1000, shift 1, laneWidth 300
		// gives -600.
		int shift = Game.trackWalls[trackIndex] >> 2 & 3;
		int edge = -Game.config[8] + 100;
		return shift * Game.laneWidth + edge;
	}

	/**
	 * Crash drawing timed by spinTimer, which counts down from 12288 set by beginSpin(0). Above
	 * 10752 the bike is still drawn. From 10752 down to 6144 only the tumbling effectSprite plays,
	 * its step going from 0 to 4608, with the frame chosen by the side of the road. Below that the
	 * bike is drawn again. Non-player kinds also start taunt 16 once unless animLocked.
	 */
	private void drawCrash(int x, int y) {
		int frame = 0;
		boolean showRacer;
		if (spinTimer > 10752) {
			if (lateralPos < 0) {
				frame = 4;
			}
			showRacer = true;
		} else if (spinTimer > 6144) {
			if (lateralPos < 0) {
				frame = 0;
			} else {
				frame = 1;
			}
			showRacer = false;
		} else {
			if (lateralPos < 0) {
				frame = 6;
			} else {
				frame = 7;
			}
			if (playerKind != 1 && animId != 0x10 && !animLocked) {
				setAnimId(0x10);
			}
			showRacer = true;
		}

		if (!showRacer) {
			placeFrame(Game.effectSprite, frame, x, y, 10752 - spinTimer, 4608);
			if (playerKind != 1 && animId != 0x10 && !animLocked) {
				setAnimId(0x10);
			}
		} else if (playerKind == 1) {
			drawPlayer(x, y);
		}
	}

	/**
	 * Applies amount to target, where -1 is the player. The player always defers the damage into
	 * pendingDamage until resolveHit ends the effect. A racer within -500..6500 of the player's
	 * previous position also defers, so the hit plays on screen; outside it the racer takes the
	 * damage at once and enters effect 2. Racers with scale below 2000 use frames two further on.
	 */
	private static void hitTarget(int target, int amount, int kind, int anim) {
		if (target == -1) {
			Game.player.pendingDamage += amount;
			Game.player.stunned = true;
			Game.playerHitSprite.setFrame(3);
			Game.playerHitFxSprite.setFrame(anim);
		} else {
			int sizeStep;
			if (Game.racers[target].scale < 2000) {
				sizeStep = 2;
			} else {
				sizeStep = 0;
			}
			Game.racers[target].stunned = true;
			Game.wreckAnims[target].setFrame(sizeStep + 3);
			if (anim == 0xe) {
				Game.racerHitFxSprites[target].setFrame(anim);
			} else {
				Game.racerHitFxSprites[target].setFrame(sizeStep + anim);
			}
			int dist = positionKey(Game.racers[target].trackLap, Game.racers[target].trackIndex, Game.racers[target].trackOffset, Game.player.prevTrackLap,
					Game.player.prevTrackIndex, Game.player.prevTrackOffset);
			if (dist >= -500 && dist <= 6500) {
				Game.racers[target].pendingDamage += amount;
			} else {
				Game.racers[target].takeDamage(amount);
				Game.racers[target].effectState = 2;
				Game.racers[target].effectStart = System.currentTimeMillis();
				Game.racers[target].stunned = false;
			}
		}
	}

	/**
	 * Rolls an item type for racer. Rivals whose rankTable column 2 exceeds 4 get type 0, and a
	 * rival roll of 0 matches no branch and keeps its itemType. The player gets type 9 only on a
	 * roll of exactly 99 and type 0 for rolls above 35 while playerPosition is 5. For the player
	 * the item then goes into the first empty slot, stored as type + 10.
	 */
	private void assignItem(Racer racer) {
		int roll = Game.randomRange(0, 100);
		if (racer.playerKind != 1) {
			if (rankTable[racer.slot][2] > 4) {
				racer.itemType = 0;
			} else if (roll > 0 && roll <= 10) {
				racer.itemType = 1;
			} else if (roll > 10 && roll <= 40) {
				racer.itemType = 3;
			} else if (roll > 40 && roll <= 50) {
				racer.itemType = 0;
			} else if (roll > 50 && roll <= 70) {
				racer.itemType = 0xa;
			} else if (roll > 70 && roll <= 80) {
				if (Game.stage > 5 && racer.team == 1) {
					racer.itemType = 3;
				} else {
					racer.itemType = 4;
				}
			} else if (roll > 80 && roll <= 85) {
				if (Game.stage > 5 && racer.team == 1) {
					racer.itemType = 0xa;
				} else {
					racer.itemType = 8;
				}
			} else if (roll > 85 && roll <= 100) {
				racer.itemType = 7;
			}
		} else if (roll == 99) {
			racer.itemType = 9;
		} else if (roll > 0 && roll <= 20) {
			racer.itemType = 4;
		} else if (roll > 20 && roll <= 35) {
			racer.itemType = 1;
		} else {
			if (Game.playerPosition == 5) {
				racer.itemType = 0;
			} else {
				if (roll > 35 && roll <= 63) {
					racer.itemType = 3;
				} else if (roll > 63 && roll <= 98) {
					racer.itemType = 0xa;
				} else {
					racer.itemType = 4;
				}
			}
		}
		if (racer.playerKind == 1) {
			Game.itemIcon.setFrame(0xb);
			// Only the first empty slot is considered, and with no empty slot nothing is stored.
			for (int i = 0; i < Game.itemSlotCount; i++) {
				if (Game.itemSlots[i] == 0) {
					boolean itemAssigned = false;
					// a matching item already held gets upgraded instead of filling a new slot
					for (int j = i; j >= 0; j--) {
						if (Game.player.itemType + 0xa == Game.itemSlots[j]) {
							// Example: holding type 3 as slot value 13 and rolling 3 again turns
							// that slot into 17 (0x11) and sets upgradedItem 3. An upgraded value
							// no longer equals type + 10, so it is not upgraded twice.
							switch (Game.player.itemType) {
								case 0:
									Game.itemSlots[j] = 0xf;
									Game.upgradedItem = 0;
									break;
								case 1:
									Game.itemSlots[j] = 0x10;
									Game.upgradedItem = 1;
									break;
								case 3:
									Game.itemSlots[j] = 0x11;
									Game.upgradedItem = 3;
									break;
								case 4:
									Game.itemSlots[j] = 0x12;
									Game.upgradedItem = 2;
									break;
								case 10:
									Game.itemSlots[j] = 0x13;
									Game.upgradedItem = 4;
									break;
							}
							Game.itemIconSprite.setFrame(Game.upgradedItem + 0xe);
							Game.triggerEvent(0xa);
							itemAssigned = true;
							break;
						}
					}
					if (!itemAssigned) {
						Game.upgradedItem = -1;
						Game.itemSlots[i] = Game.player.itemType + 0xa;
					}
					break;
				}
			}
			// itemSlotsFull follows itemSlotFilled of the last slot, not the itemSlots values set
			// above.
			if (Game.itemSlotFilled[Game.itemSlotCount - 1]) {
				Game.itemSlotsFull = true;
			} else {
				Game.itemSlotsFull = false;
			}
		}
	}

	/**
	 * lead here is a positionKey distance from think, not a steering input. Any value above -2000
	 * clears steerMode, so a mode chosen below lasts only while the distance stays at or below
	 * -2000.
	 */
	private void steer(int lead, int playerId) {
		if (lead < 50 && lead > -50) {
			steerMode = 0;
		} else if (lead > -2000) {
			steerMode = 0;
		}

		// Beyond ±950 the racer is clamped to ±1100 and biased back toward the centre. The bias
		// can be replaced by the steerMode switch below.
		if (lateralPos > 950) {
			if (lateralPos > 1100) {
				lateralPos = 1100;
			}
			steerBias = -100;
		} else if (lateralPos < -950) {
			if (lateralPos < -1100) {
				lateralPos = -1100;
			}
			steerBias = 100;
		}

		// Each test draws a fresh random number, so the odds chain. Mode 1 comes on a first roll
		// above 80. Otherwise mode 2 needs a second roll of at most 30 and a third above 5, and
		// the mode stays 0 when that third roll fails. Otherwise the mode is 3.
		if (lead < 1000 && lead > 0 && steerMode == 0) {
			wobble = 0;
			if (Game.randomRange(0, 100) > 80) {
				steerMode = 1;
			} else if (Game.randomRange(0, 100) <= 30) {
				if (Game.randomRange(0, 100) > 5) {
					steerMode = 2;
				}
			} else {
				steerMode = 3;
			}
		} else if (lead < 2000 && lead > 1000 && steerMode == 0) {
			if (Game.randomRange(0, 100) > 65) {
				steerMode = 5;
			} else if (Game.randomRange(0, 100) <= 30) {
				if (Game.randomRange(0, 100) > 5) {
					steerMode = 4;
				}
			} else {
				steerMode = 3;
			}
		} else if (lead < -8000 && steerMode == 0) {
			if (Game.randomRange(0, 100) > 40) {
				steerMode = 4;
			} else {
				steerMode = 3;
			}
		}

		if (itemType != -1 && life != 0) {
			// A held item is used with roughly even odds on each call. sizeOffset picks the frame
			// variant for the racer's distance, as in drawItemEffect.
			if (Game.randomRange(0, 100) > 50) {
				int sizeOffset;
				if (scale > 800 && scale < 2000) {
					sizeOffset = 1;
				} else if (scale < 800) {
					sizeOffset = 2;
				} else {
					sizeOffset = 0;
				}
				switch (itemType) {
					case 0:
						applyAction(0, 19, Game.racerItemSprites[slot]);
						break;
					case 1:
						applyAction(1, 24, Game.racerItemSprites[slot]);
						break;
					case 3:
						applyAction(3, 7 + sizeOffset, Game.racerItemSprites[slot]);
						break;
					case 4:
						applyAction(4, 1 + sizeOffset, Game.racerItemSprites[slot]);
						break;
					case 5:
						applyAction(5, 20, Game.racerItemSprites[slot]);
						break;
					case 6:
						applyAction(6, 21, Game.racerItemSprites[slot]);
						break;
					case 7:
						applyAction(7, 7 + sizeOffset, Game.racerItemSprites[slot]);
						break;
					case 8:
						applyAction(8, 4 + sizeOffset, Game.racerItemSprites[slot]);
						break;
					case 9:
						applyAction(9, 10, Game.racerItemSprites[slot]);
						break;
					case 10:
						applyAction(10, 13, Game.racerItemSprites[slot]);
						break;
				}
				// Clearing itemType stops reuse until assignItem grants another item.
				itemType = -1;
				itemWait = 0;
			}
			itemWait++;
		}
		// Mode 1 follows the target's lane (the player for team 1, racers[opponentIndex]
		// otherwise), mode 2 steers away from the player and mode 3 drives straight. Modes 4 and 5
		// change speed through wobble by rank. Example: rank 4 gives wobble 17 for mode 4 and -10
		// for mode 5, and rank 0 gives 25 and -18.
		switch (steerMode) {
			case 1:
				if (lateralPos < (team == 1 ? Game.player.lateralPos : Game.racers[opponentIndex].lateralPos)) {
					steerBias = 100;
				} else if (lateralPos > (team == 1 ? Game.player.lateralPos : Game.racers[opponentIndex].lateralPos)) {
					steerBias = -100;
				} else {
					steerBias = 0;
				}
				break;
			case 2:
				if (lateralPos < Game.player.lateralPos) {
					steerBias = -100;
				} else if (lateralPos > Game.player.lateralPos) {
					steerBias = 100;
				}
				break;
			case 3:
				if (wobble != -70) {
					wobble = 0;
				}
				steerBias = 0;
				break;
			case 4:
				wobble = (4 - rankTable[slot][2]) * 2 + 17;
				break;
			case 5:
				wobble = -10 - (4 - rankTable[slot][2]) * 2;
				break;
		}
	}

	/**
	 * Moves the racer step offset units along the track, forward or backward, carrying across
	 * segments and laps, and clamps rollAngle, rollTarget and Game.angleOffset to -130..130.
	 */
	private void advanceTrack(int step) {
		int gain = Game.trackCurve[trackIndex] * step / 1024 * 0 << 12;
		if (trackOffset + step < 1024) {
			rollAngle += gain;
			rollTarget += gain;
			Game.angleOffset += gain;
		} else {
			int part = 1024 - trackOffset;
			int headGain = Game.trackCurve[trackIndex] * part / 1024 * 0;
			rollAngle += headGain;
			rollTarget += headGain;
			Game.angleOffset += headGain;
			int rest = step - part;
			int index = trackIndex;
			for (; rest > 1024; rest -= 1024) {
				index++;
				if (index == 200) {
					index = 0;
				}
				int midGain = Game.trackCurve[index] * 0;
				rollAngle += midGain;
				rollTarget += midGain;
				Game.angleOffset += midGain;
			}
			if (rest > 0) {
				index++;
				if (index == 200) {
					index = 0;
				}
				int tailGain = Game.trackCurve[index] * rest / 1024 * 0;
				rollAngle += tailGain;
				rollTarget += tailGain;
				Game.angleOffset += tailGain;
			}
		}

		if (rollAngle > 130) {
			rollAngle = 130;
		} else if (rollAngle < -130) {
			rollAngle = -130;
		}
		if (rollTarget > 130) {
			rollTarget = 130;
		} else if (rollTarget < -130) {
			rollTarget = -130;
		}
		if (Game.angleOffset > 130) {
			Game.angleOffset = 130;
		} else if (Game.angleOffset < -130) {
			Game.angleOffset = -130;
		}

		// Wraps across as many segments as the step covers, in either direction, carrying into
		// trackLap at the track length config[18].
		trackOffset += step;
		while (trackOffset >= 1024) {
			// Only the player adds the curve and slope of each segment it leaves and subtracts
			// them when backing over one, so the sums follow its net progress.
			if (playerKind == 1) {
				Game.curveSum += Game.trackCurve[trackIndex];
				Game.slopeSum += Game.trackSlope[trackIndex];
			}
			trackOffset -= 1024;
			trackIndex++;
			if (trackIndex == Game.config[18]) {
				trackLap++;
				trackIndex = 0;
			}
		}

		while (trackOffset < 0) {
			if (playerKind == 1) {
				Game.curveSum -= Game.trackCurve[trackIndex];
				Game.slopeSum -= Game.trackSlope[trackIndex];
			}
			trackOffset += 1024;
			trackIndex--;
			if (trackIndex < 0) {
				trackIndex = Game.config[18] - 1;
				trackLap--;
			}
		}
	}

	/**
	 * Starts a spin or crash. Modes 1 and 2 knock the racer sideways by pushing yawRate past +50
	 * or -50 net of lastAccel, for 1638 units. Mode 0 is a full crash lasting 12288 units that
	 * launches a grounded racer. Mode 4 only sets spinning. Any other mode knocks the player
	 * toward negative yaw. The player also gets a pending overlay and a shake.
	 */
	private void beginSpin(int mode) {
		spinning = true;
		crashed = false;
		if (mode == 1) {
			if (playerKind == 1) {
				if (yawRate + lastAccel < 50) {
					yawRate = 50 - lastAccel;
				}
				setPending(7, 819, false, 10);
				Game.shake(0x666, 1, 0, 2);
			} else {
				if (yawRate + lastAccel < 50) {
					yawRate = 50 - lastAccel;
				}
				steerDir = -1;
			}
			spinTimer = 1638;
		} else if (mode == 2) {
			if (playerKind == 1) {
				if (yawRate + lastAccel > -50) {
					yawRate = -50 - lastAccel;
				}
				setPending(8, 819, false, 10);
				Game.shake(0x666, 1, 0, 2);
			} else {
				if (yawRate + lastAccel > -50) {
					yawRate = -50 - lastAccel;
				}
				steerDir = 1;
			}
			spinTimer = 1638;
		} else if (mode == 0) {
			spinTimer = 12288;
			// yawRate is set to cover -2*lateralPos over the crash time so the bike drifts back
			// toward the centre. Example: lateralPos 300 gives (-600 << 12) / 12288 = -200.
			yawRate = ((-(lateralPos * 2)) << 12) / spinTimer;
			if (airTime == 0) {
				verticalVel = Game.randomRange(600, 1000) << 12;
				airTime = 1;
			}
			if (playerKind == 1) {
				gearState = 1;
				Game.gearShiftTimer = 6144;
				boostTimer = 0;
				Game.shake(0x666, 0, 1, 4);
			} else {
				Game.initGameValues();
			}
		} else if (mode != 4) {
			if (playerKind == 1) {
				if (yawRate + lastAccel > -50) {
					yawRate = -50 - lastAccel;
				}
				setPending(15, 819, false, 10);
				Game.shake(0x666, 1, 0, 2);
			}
			spinTimer = 1638;
		}
	}

	/**
	 * Advances the pending overlay by dt. Once pendingTimer passes pendingLimit, it wraps by
	 * subtracting the limit if pendingRepeat is set and is cleared otherwise.
	 */
	static void tickPending(int dt) {
		if (Racer.pendingItem >= 0) {
			pendingTimer += dt;
			if (pendingTimer > pendingLimit) {
				if (pendingRepeat) {
					pendingTimer -= pendingLimit;
				} else {
					clearPending();
				}
			}
		}
	}

	/**
	 * Spends 1024 of boostMeter for 10240 units of boost. stepPhysics calls it while the meter
	 * holds at least 1024, moving gears below 2 up to 2 and gear 2 up to 3, and it sets the same
	 * dirty bit that stepPhysics sets whenever the meter changes.
	 */
	private void enterBoostGear(int gear) {
		gearState = gear;
		Game.gearShiftTimer = 6144;
		if (gearState == 2) {
			Game.shake(6144, 0, 1, 2);
		} else {
			Game.shake(6144, 0, 1, 3);
		}
		boostTimer = 10240;
		Game.boostMeter -= 1024;
		Game.dirtyFlags |= 0x80000;
	}

	/**
	 * Mirror of leftBound: bits 4-5 of trackWalls narrow the right edge. Example: half-width 1000,
	 * shift 2 and laneWidth 300 give 1000 - 100 - 600 = 300.
	 */
	private int rightBound() {
		int shift = Game.trackWalls[trackIndex] >> 4 & 3;
		return Game.config[8] - 100 - shift * Game.laneWidth;
	}

	/**
	 * Taunt ids 17..28 map to characterRacers 3..14 but all record animId 17. Id 16 also locks animId
	 * so drawCrash does not restart it.
	 */
	private void setAnimId(int anim) {
		switch (anim) {
			case 16:
				animId = 16;
				animLocked = true;
				Game.attackSprite.setFrame(0x10);
				Game.triggerEvent(2);
				break;
			case 3:
				Game.attackSprite.setFrame(0x6);
				break;
			case 7:
				Game.attackSprite.setFrame(0x6);
				break;
			case 9:
				Game.attackSprite.setFrame(0x6);
				break;
			case 10:
				Game.attackSprite.setFrame(0xd);
				break;
			case 17:
				animId = 17;
				Game.characterRacers[3].setFrame(0);
				break;
			case 18:
				animId = 17;
				Game.characterRacers[4].setFrame(0);
				break;
			case 19:
				animId = 17;
				Game.characterRacers[5].setFrame(0);
				break;
			case 20:
				animId = 17;
				Game.characterRacers[6].setFrame(0);
				break;
			case 21:
				animId = 17;
				Game.characterRacers[7].setFrame(0);
				break;
			case 22:
				animId = 17;
				Game.characterRacers[8].setFrame(0);
				break;
			case 23:
				animId = 17;
				Game.characterRacers[9].setFrame(0);
				break;
			case 24:
				animId = 17;
				Game.characterRacers[10].setFrame(0);
				break;
			case 25:
				animId = 17;
				Game.characterRacers[11].setFrame(0);
				break;
			case 26:
				animId = 17;
				Game.characterRacers[12].setFrame(0);
				break;
			case 27:
				animId = 17;
				Game.characterRacers[13].setFrame(0);
				break;
			case 28:
				animId = 17;
				Game.characterRacers[14].setFrame(0);
				break;
		}
		// The backdrop restarts at frame 0 for every id, including ids that match no case.
		Game.backdrop.setFrame(0);
	}

	static void clearPending() {
		Racer.pendingItem = -1;
		pendingTimer = 0;
		pendingPriority = 100;
	}

	/**
	 * Racers at 0 life ignore all damage and healing. A shield absorbs one non-negative hit whole.
	 * Life is clamped to 0..maxLife, and reaching 0 sets crashed and starts the knock-out slow motion.
	 */
	private void takeDamage(int amount) {
		if (life > 0) {
			if (shieldHits > 0 && amount >= 0) {
				shieldHits--;
			} else {
				life -= amount;
				hitTimer = 10;
			}
			if (life <= 0) {
				life = 0;
				// A kind 2 racer also zeroes its rankTable column 2 when knocked out.
				if (playerKind == 2) {
					rankTable[slot][2] = 0;
				}
				crashed = true;
				Game.koBannerTimer = 0;
				Game.initGameValues();
			} else if (life >= maxLife) {
				life = maxLife;
			}
			// A shield count that has gone below zero is raised back to 0.
			if (shieldHits < 0) {
				shieldHits = 0;
			}
		}
	}

	static void clearScores() {
		for (int i = 0; i < 10; i++) {
			scoreBuckets[i] = 0;
		}
	}

	/**
	 * Places each active racer a staggered distance ahead of the player, (5120 - i*1000) / 2
	 * offset units, so racer 0 starts 2560 ahead and racer 4 starts 560 ahead. Lateral positions
	 * alternate between -280 and +280. With five actors the even indices join team 1; with fewer,
	 * the odd ones do. rankTable column 0 is restored from column 1.
	 */
	static void resetRacers() {
		for (int i = 0; i < Game.activeActorCount; i++) {
			Game.racers[i].reset(Game.player.trackLap, Game.player.trackIndex, Game.player.trackOffset, (5120 - i * 1000) >> 1);
			Game.racers[i].slot = i;
			Game.racers[i].active = true;
			Game.racers[i].lateralPos = ((i % 2 == 0 ? -1 : 1) * 280);
			Game.racers[i].forwardSpeed = 0;
			Racer racer = Game.racers[i];
			rankTable[racer.slot][0] = rankTable[racer.slot][1];
			if (i % 2 == (Game.activeActorCount == 5 ? 0 : 1)) {
				Game.racers[i].team = 1;
			}
		}
	}

	/**
	 * Ticks the current step. When frameTimer runs out it moves to the next step, wrapping if
	 * looping; otherwise it sets finished and stays on the last step.
	 */
	private void advanceAnimation() {
		if (spriteType != -1 && !finished) {
			frameTimer--;
			if (frameTimer <= 0) {
				frameStep++;
				short start = frameOffsets[spriteType][id];
				int count = frameOffsets[spriteType][id + 1] - start;
				if (frameStep >= count) {
					if (!looping) {
						finished = true;
						if (finishOnEnd) {
							looping = true;
						}
						return;
					}
					frameStep = 0;
				}
				frameIndex = frameIndices[spriteType][frameStep + start] & 0xff;
				frameTimer = frameDurations[spriteType][frameStep + start] & 0xff;
				// A zero-duration step makes the animation play once: looping is cleared, so
				// reaching the end sets finished.
				if (frameTimer == 0) {
					looping = false;
					finishOnEnd = true;
				}
				offsetX = frameAnchors[spriteType][frameStep + start << 1];
				offsetY = frameAnchors[spriteType][((start + frameStep << 1) + 1)];
			}
		}
	}

	/**
	 * Drops the tuning arrays. reset and copyFrom read gearSpeeds, and move and collisions read
	 * shapeData, so this racer cannot be updated afterwards.
	 */
	final void release() {
		gearSpeeds = null;
		shapeData = null;
		System.gc();
	}

	public final void setPosition(int x, int y) {
		screenX = (short) x;
		screenY = (short) y;
	}

	/**
	 * Puts the racer at lap, index and offset, then moves it distance along the track. The result
	 * is copied into the prev fields so the first collision sweep covers no distance. gearSpeeds
	 * must exist. slot becomes -1, or 2 for the player, and resetRacers sets it again.
	 */
	final void reset(int lap, int index, int offset, int distance) {
		lateralPos = 200;
		prevLateralPos = lateralPos;
		rollAngle = 0;
		trackLap = lap;
		trackIndex = index;
		trackOffset = offset;
		advanceTrack(distance);
		prevTrackLap = trackLap;
		prevTrackOffset = trackOffset;
		prevTrackIndex = trackIndex;
		airTime = 0;
		verticalVel = 0;
		sideOffset = 0;
		actionKind = 0;
		forwardSpeed = 0;
		speedDelta = 0;
		trackStep = 0;
		gearState = 1;
		targetSpeed = gearSpeeds[gearState];
		spinning = false;
		spinTimer = 0;
		crashed = false;
		yawRate = 0;
		steerDir = 0;
		poseTarget = 4;
		prevSteerDir = steerDir;
		prevPose = poseTarget;
		slot = -1;
		if (playerKind == 1) {
			bobOffset = 0;
			bobTimer = 1228;
			slot = 2;
		}
		offRoadFlags = 0;
	}

	/**
	 * Copies tuning from source into arrays owned by this racer. source must have at least 12 shapeData
	 * entries and 4 gearSpeeds.
	 */
	final void copyFrom(Racer source) {
		reset(0, 0, 0, 0);
		topSpeed = source.topSpeed;
		accelRate = source.accelRate;
		for (int i = 0; i < 4; i++) {
			gearSpeeds[i] = source.gearSpeeds[i];
		}
		speedThresholds = new int[source.speedThresholds.length];
		for (int i = 0; i < source.speedThresholds.length; i++) {
			speedThresholds[i] = source.speedThresholds[i];
		}

		shapeData = new short[12];
		for (int i = 0; i < 12; i++) {
			shapeData[i] = source.shapeData[i];
		}
		itemTrack = source.itemTrack;
	}

	/**
	 * Draws by playerKind at the projected position. Kind 1 is the player bike with boost flames
	 * and the pending overlay. Kind 2 is a rival image with its item, hit sequence and either head
	 * markers or an arrow. Kinds 3 and 5 are scaled track images. Any other kind uses render.
	 */
	public final void draw(Graphics graphics) {
		switch (playerKind) {
			case 1: {
				int sx = projX;
				int sy = projY;
				// bobOffset is the vertical jiggle re-rolled by tickBob.
				int bobY = bobOffset + sy;
				if (crashed) {
					drawCrash(sx, bobY);
				} else {
					if (steerDir == 0) {
						poseTarget = gearState == 0 ? 9 : 4;
					}
					drawPlayer(sx, bobY);
					// Flames show in gears 2 and 3. frameCounter & 2 switches each flame between
					// two frames two apart, and gear 3 uses the later frames.
					int boostFlags = gearState <= 1 ? 0 : 2;
					if ((boostFlags & 0x2) != 0) {
						int flameBase = gearState == 3 ? 78 : 76;
						int frontFlame = flameBase + (Game.frameCounter & 2);
						int backFlame = (gearState == 3 ? 74 : 72) + (Game.frameCounter & 2);
						Game.effectSprite.drawAt(Game.graphics, projX, projY, frontFlame);
						Game.effectSprite.drawAt(Game.graphics, projX, projY, backFlame);
					}
				}
				// The pending overlay is skipped while boosting on the ground or when none is set.
				if (airTime == 0 && gearState > 1 || pendingItem < 0) {
					break;
				}
				placeFrame(Game.effectSprite, pendingItem, sx, bobY, pendingTimer, pendingLimit);
				break;
			}
			case 2: {
				int sx = projX;
				int sy = projY;
				int sc = scale;
				if (crashed) {
					drawCrash(sx, sy);
					// A crashed rival's life is set to 0 once the effect sprite finishes. During
					// the first 819 units of the crash (spinTimer above 11469) effect 19 also
					// plays.
					if (Game.effectSprite.finished) {
						life = 0;
					}
					if (spinTimer > 11469) {
						placeFrame(Game.effectSprite, 19, sx, sy, 12288 - spinTimer, 819);
					}
					break;
				}
				int imageId = imageSlot;
				int facing;
				// Facing follows steerDir only at scale 4096 and above. While hitTimer counts
				// down, its odd values pass -65536 instead of 0 to drawScaledImage, so the image
				// alternates each tick.
				if (sc < 4096) {
					facing = 0;
				} else {
					facing = steerDir < 0 ? 0 : 1;
				}
				Game.drawScaledImage(imageId, sc, sx, shieldHits == 0 ? applyCombo(sy, 10) : sy, facing, hitTimer % 2 == 1 ? -65536 : 0);
				if (state != -1) {
					Game.graphics.setClip(0, 0, 240, 320);
					drawItemEffect(Game.racerItemSprites[slot], sx, sy);
				}
				Game.graphics.setClip(0, 0, 240, 320);

				resolveHit(Game.racers[slot], Game.wreckAnims[slot], Game.racerHitFxSprites[slot], sx, sy);

				if (!Game.raceFinished && slot >= 0) {
					int dist = distanceTo(Game.player);
					Game.graphics.setColor(playerKind == 2 ? 0xff0000 : 0xff);
					if (!Game.effectsHidden) {
						// Racers less than 300 behind the player get head markers 92 scaled units
						// up, and the break skips the arrow. Racers further behind get a triangle
						// at the bottom edge of the screen.
						if (dist > -300) {
							if (playerKind == 2) {
								Game.cursorSprite.drawFrameAt(Game.graphics, sx, sy + (sc * -92 >> 12), team == 0 ? 2 : 3, 4);
								Game.cursorSprite.drawFrameAt(Game.graphics, sx, sy + (sc * -92 >> 12), itemCount + 57, 7);
								if (slot == Game.rivalSlots[Game.stage]) {
									Game.drawSprite(Game.leaderSprite, sx, sy + (sc * -92 >> 12), false);
								}
							}
							break;
						}
						// racers far behind get an arrow at the bottom edge of the screen
						if (sc > 8192) {
							sx = (sx << 13) / sc;
						}
						Game.fillTriangle(sx, 320, sx + 6, 320 - 6, sx - 6, 320 - 6);
					}
				}
				break;
			}
			case 3: {
				int sx = projX;
				int sy = projY;
				int sc = scale;
				// A negative targetSpeed selects image 0 instead of image 1.
				if (targetSpeed < 0) {
					Game.drawScaledImage(0, sc, sx, sy, 0, 0);
					break;
				}
				Game.drawScaledImage(1, sc, sx, sy, 0, 0);
				break;
			}
			case 5: {
				int sx = projX;
				int sy = projY;
				int sc = scale;
				// The image index is the animation's first step relative to animation 0, plus 18
				// and the current step.
				short start = frameOffsets[spriteType][0];
				Game.drawScaledImage(frameOffsets[spriteType][id] - start + 18 + frameStep, sc, sx, sy, 0, 0);
				advanceAnimation();
				break;
			}
			default:
				render(graphics, false);
				break;
		}
	}

	/**
	 * Draws a single tile as a whole frame, either a sheet frame or an image region cut by
	 * tileRects. The clip is clipRect when set and a 400x400 area otherwise.
	 */
	public final void drawImageFrame(Graphics graphics, int x, int y, int frame) {
		if (usesClip) {
			graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
		} else {
			graphics.setClip(0, 0, 400, 400);
		}
		if (usesSheet) {
			spriteSheet.drawFrame(graphics, frame, x, y, 0);
		} else {
			if (usesImage) {
				Image img = this.image;
				short[] tiles = tileRects[spriteType];
				// Each tileRects entry is four shorts, of which only the low byte is used.
				int base = frame << 2;
				graphics.drawRegion(img, tiles[base + 1] & 0xFF, tiles[base + 0] & 0xFF, tiles[base + 2] & 0xFF, tiles[base + 3] & 0xFF, 0, x, y, 0);
			}
		}
	}

	/**
	 * Draws composite frame 'frame' part by part at (x, y) plus the anchor, independent of the
	 * animation cursor. Each part is a tile placed at its offset. mirrorFlags reflect the offsets
	 * and toggle the part's flip bits, and mode is passed through to the sheet.
	 */
	public final void drawFrameAt(Graphics graphics, int x, int y, int frame, int mode) {
		Image img = null;
		Sprite sheet = null;
		int imageHeight;
		int imageWidth;
		if (usesSheet) {
			sheet = spriteSheet;
			imageHeight = 0;
			imageWidth = 0;
		} else if (usesImage) {
			img = image;
			imageWidth = img.getWidth();
			imageHeight = img.getHeight();
		} else {
			imageHeight = 0;
			imageWidth = 0;
		}
		int srcX = 0;
		int srcY = 0;
		int width = 0;
		int height = 0;
		short[] parts = polyData[spriteType];
		short[] tiles = tileRects[spriteType];
		short start = polyOffsets[spriteType][frame];
		short limit = polyOffsets[spriteType][frame + 1];

		for (int p = start; p < limit; p += 4) {
			int tile = parts[p] & 0xff;
			int flags = parts[p + 3] & 0xff;
			if (usesSheet) {
				int sizeIndex = tile * 2;
				width = sheet.frameSizes[sizeIndex] & 0xff;
				height = sheet.frameSizes[sizeIndex + 1] & 0xff;
			} else if (usesImage) {
				tile <<= 2;
				srcX = tiles[tile + 1] & 0xff;
				srcY = tiles[tile + 0] & 0xff;
				width = tiles[tile + 2] & 0xff;
				height = tiles[tile + 3] & 0xff;
			}
			int baseX = offsetX + x;
			int baseY = y + offsetY;
			int drawX;
			if ((mirrorFlags & 0x1) != 0) {
				drawX = baseX - parts[p + 2];
				flags ^= 0x1;
			} else {
				drawX = parts[p + 2] + baseX;
			}
			int drawY;
			if ((mirrorFlags & 0x2) != 0) {
				drawY = baseY - parts[p + 1];
				flags ^= 0x2;
			} else {
				drawY = parts[p + 1] + baseY;
			}
			int clipH;
			int clipW;
			// Flag bit 4 swaps the part's clip width and height.
			if ((flags & 4) != 0) {
				clipH = width;
				clipW = height;
			} else {
				clipH = height;
				clipW = width;
			}
			int transform;
			// Flip bits map to MIDP transforms: 1 (x flip) to TRANS_MIRROR (2), 2 (y flip) to
			// TRANS_MIRROR_ROT180 (1) and 3 to TRANS_ROT180 (3). Any value with bit 4 set maps to
			// 0.
			switch (flags) {
				case 1:
					transform = 2;
					break;
				case 2:
					transform = 1;
					break;
				case 3:
					transform = 3;
					break;
				default:
					transform = 0;
					break;
			}
			if (usesSheet) {
				if (usesClip) {
					graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
				} else {
					graphics.setClip(drawX, drawY, clipW, clipH);
				}
				sheet.drawFrameWithMode(graphics, tile, drawX, drawY, transform, mode);
			} else if (usesImage) {
				// Regions are trimmed to the image edges, and parts left with no area are skipped.
				if (srcX + width > imageWidth) {
					width = imageWidth - srcX;
				}
				if (srcY + height > imageHeight) {
					height = imageHeight - srcY;
				}
				if (width > 0 && height > 0) {
					if (usesClip) {
						graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
					} else {
						graphics.setClip(drawX, drawY, clipW, clipH);
					}
					graphics.drawRegion(img, srcX, srcY, width, height, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * Draws the current animation frame (frameIndex) at screenX/screenY. Without flip the position
	 * is made relative to the camera by subtracting viewX and viewY minus viewShift. With flip the
	 * position is used as given and sheet parts are not clipped per part unless a clip rect is
	 * set.
	 */
	public final void render(Graphics graphics, boolean flip) {
		if ((drawFlags & 1) != 0) {
			return;
		}
		short sx = this.screenX;
		short sy = this.screenY;
		int baseY;
		int baseX;
		if (!flip) {
			baseX = sx - (Game.viewX + 0);
			baseY = sy - (Game.viewY - Game.viewShift);
		} else {
			baseY = sy;
			baseX = sx;
		}

		Image img = null;
		Sprite sheet = null;
		int imageHeight;
		int imageWidth;
		if (usesSheet) {
			sheet = spriteSheet;
			imageHeight = 0;
			imageWidth = 0;
		} else if (usesImage) {
			img = image;
			imageWidth = img.getWidth();
			imageHeight = img.getHeight();
		} else {
			imageHeight = 0;
			imageWidth = 0;
		}
		int srcX = 0;
		int srcY = 0;
		int width = 0;
		int height = 0;
		short[] parts = polyData[spriteType];
		short[] tiles = tileRects[spriteType];
		short start = polyOffsets[spriteType][frameIndex];
		short limit = polyOffsets[spriteType][frameIndex + 1];
		for (int p = start; p < limit; p += 4) {
			int tile = parts[p] & 0xff;
			int flags = parts[p + 3] & 0xff;
			if (usesSheet) {
				int sizeIndex = tile * 2;
				width = sheet.frameSizes[sizeIndex] & 0xff;
				height = sheet.frameSizes[sizeIndex + 1] & 0xff;
			} else if (usesImage) {
				tile <<= 2;
				srcX = tiles[tile] & 0xff;
				srcY = tiles[tile + 1] & 0xff;
				width = tiles[tile + 2] & 0xff;
				height = tiles[tile + 3] & 0xff;
			}
			int partX = offsetX + baseX;
			int partY = baseY + offsetY;
			int drawX;
			if ((mirrorFlags & 1) != 0) {
				drawX = partX - parts[p + 2];
				flags ^= 1;
			} else {
				drawX = partX + parts[p + 2];
			}
			int drawY;
			if ((mirrorFlags & 2) != 0) {
				drawY = partY - parts[p + 1];
				flags ^= 2;
			} else {
				drawY = parts[p + 1] + partY;
			}
			int clipW;
			int clipH;
			// With bit 4 set, the part is shifted left by its height unless it is x-flipped and
			// shifted up by its width when y-flipped, and the clip uses the swapped size.
			if ((flags & 4) != 0) {
				if ((flags & 1) == 0) {
					drawX -= height;
				}
				if ((flags & 2) != 0) {
					drawY -= width;
				}
				clipW = height;
				clipH = width;
			} else {
				clipW = width;
				clipH = height;
			}
			int transform;
			switch (flags) {
				case 1:
					transform = 2;
					break;
				case 2:
					transform = 1;
					break;
				case 3:
					transform = 3;
					break;
				default:
					transform = 0;
					break;
			}
			if (usesSheet) {
				if (flip) {
					if (usesClip) {
						graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
					}
				} else {
					if (usesClip) {
						graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
					} else {
						graphics.setClip(drawX, drawY, clipW, clipH);
					}
				}
				sheet.drawFrame(graphics, tile, drawX, drawY, transform);
			} else if (usesImage) {
				if (srcX + width > imageWidth) {
					width = imageWidth - srcX;
				}
				if (srcY + height > imageHeight) {
					height = imageHeight - srcY;
				}
				if (width > 0 && height > 0) {
					if (usesClip) {
						graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
					} else {
						graphics.setClip(drawX, drawY, clipW, clipH);
					}
					graphics.drawRegion(img, srcX, srcY, width, height, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * Writes the bounding box of frame's parts into out as x, y, width and height relative to the
	 * anchor, or all zeros when the frame has no parts. minX and minY start at 0, so the box
	 * always contains the origin.
	 */
	public final void measure(int[] out, int frame, int x, int y, int step) {
		short start = polyOffsets[spriteType][frame];
		int count = polyOffsets[spriteType][frame + 1] - start >> 2;
		out[3] = out[2] = out[1] = out[0] = 0;
		if (count > 0) {
			int minY = 0;
			int width = 0;
			int height = 0;
			int minX = 0;
			for (int part = 0; part < count; part++) {
				short[] parts = polyData[spriteType];
				int base = polyOffsets[spriteType][frame] + (part * 4);
				short tile = parts[base + 0];
				short[] tiles = tileRects[spriteType];
				out[0] = parts[base + 2];
				out[1] = parts[base + 1];
				int tileBase = tile * 4;
				out[2] = tiles[tileBase + 2];
				out[3] = tiles[tileBase + 3];
				// width + minX is the previous right edge. Example: parts at x 0 width 10 and x -4
				// width 6 give minX -4 and width max(10, 2) + 4 = 14.
				int newMinX = Math.min(minX, out[0]);
				int newMinY = Math.min(minY, out[1]);
				width = Math.max(width + minX, out[0] + out[2]) - newMinX;
				height = Math.max(height + minY, out[1] + out[3]) - newMinY;
				minY = newMinY;
				minX = newMinX;
			}
			out[0] = minX;
			out[1] = minY;
			out[2] = width;
			out[3] = height;
		}
	}

	/**
	 * Copies frame's parts from the sheet's pixel arrays into a buffer with the given row stride.
	 * Only a sheet-backed sprite writes pixels; an image-backed one walks its parts without
	 * copying.
	 */
	final void renderInto(int[] pixels, int x, int y, int stride, int rowOffset, int frame) {
		boolean fromSheet = false;
		Sprite sheet;
		Image img;
		if (usesSheet) {
			sheet = this.spriteSheet;
			img = null;
		} else if (usesImage) {
			img = image;
			sheet = null;
		} else {
			sheet = null;
			img = null;
		}
		if (sheet != null) {
			fromSheet = true;
		} else if (img == null) {
			return;
		}
		short[] parts = polyData[spriteType];
		short start = polyOffsets[spriteType][frame];
		short end = polyOffsets[spriteType][frame + 1];

		for (int p = start; p < end; p += 4) {
			int tile = parts[p] & 0xFF;
			int flags = parts[p + 3] & 0xFF;
			if (!fromSheet) {
				tile <<= 2;
			}
			int baseX = offsetX + x;
			int baseY = offsetY + y;
			int drawX;
			if ((mirrorFlags & 1) != 0) {
				drawX = baseX - parts[p + 2];
				flags ^= 1;
			} else {
				drawX = baseX + parts[p + 2];
			}
			int drawY;
			if ((mirrorFlags & 2) != 0) {
				drawY = baseY - parts[p + 1];
				flags ^= 2;
			} else {
				drawY = baseY + parts[p + 1];
			}
			int transform;
			switch (flags) {
				case 1:
					transform = 2;
					break;
				case 2:
					transform = 1;
					break;
				case 3:
					transform = 3;
					break;
				default:
					transform = 0;
					break;
			}
			if (fromSheet) {
				// Mirrored parts are copied right to left within each row.
				if (transform == 2) {
					// horizontally mirrored copy
					for (int row = drawY; row < drawY + sheet.frameHeight(tile); row++) {
						int dst = row * stride + drawX + sheet.frameWidth(tile) - 1;
						int src = sheet.frameWidth(tile) * (row - drawY);
						for (int col = 0; col < sheet.frameWidth(tile); col++) {
							pixels[dst] = this.spriteSheet.pixels[tile][src];
							dst--;
							src++;
						}
					}
				} else {
					// Pixels equal to 0 are skipped, so they act as transparent, and rows are
					// shifted down by rowOffset.
					for (int row = drawY; row < drawY + sheet.frameHeight(tile); row++) {
						int dst = (row + rowOffset) * stride + drawX;
						int src = sheet.frameWidth(tile) * (row - drawY);
						for (int col = 0; col < sheet.frameWidth(tile); col++) {
							if (sheet.pixels[sheet.paletteIndex * sheet.framesPerPalette + tile][src] == 0) {
								dst++;
								src++;
							} else {
								pixels[dst] = sheet.pixels[sheet.paletteIndex * sheet.framesPerPalette + tile][src];
								dst++;
								src++;
							}
						}
					}

					// After one copy the tile's pixel array in the current palette is set to null;
					// tiles 11 and 12 are kept for reuse.
					if (tile != 11 && tile != 12) {
						sheet.pixels[tile + sheet.paletteIndex * sheet.framesPerPalette] = null;
					}
				}
			}
		}
	}

	/**
	 * Turns clipping off and resets the stored rectangle to the full 240x320 screen.
	 */
	final void clearClip() {
		usesClip = false;
		clipRect[0] = 0;
		clipRect[1] = 0;
		clipRect[2] = 240;
		clipRect[3] = 320;
	}

	final void setClip(int x, int y, int w, int h) {
		usesClip = true;
		clipRect[0] = x;
		clipRect[1] = y;
		clipRect[2] = w;
		clipRect[3] = h;
	}

	public final void drawAt(Graphics graphics, int x, int y, int frame) {
		drawFrameAt(graphics, x, y, frame, 0);
	}

	final void renderInto(int[] pixels, int x, int y, int stride, int frame) {
		renderInto(pixels, x, y, stride, 0, frame);
	}

	/**
	 * Player bob timer, called from stepPhysics while forwardSpeed is positive.
	 */
	final void tickBob(int dt) {
		bobTimer -= dt;
		if (bobTimer <= 0) {
			// bobOffset is re-rolled on a timer: every 1228 units while straight, 819 in a soft
			// turn and 409 in a hard turn.
			bobOffset = Game.randomRange(-1, 2);
			if (steerDir == 0) {
				bobTimer += 1228;
			} else {
				bobTimer += Math.abs(steerDir) == 1 ? 819 : 409;
			}
		}
	}

	/**
	 * Tests this object against other with a swept box and returns true on contact. Along the
	 * track the test spans last tick's and this tick's lead, widened by this object's length;
	 * across, other is widened to cover its whole lateral move. Kind 7 only reports contact, kind
	 * 5 acts on other by actionKind, and racers exchange pushes and spins. A spinning caller, a
	 * finished race or an airTime gap over 100 gives no contact.
	 */
	final boolean resolveCollision(Racer other) {
		boolean collided = false;
		if (!spinning && !Game.raceFinished && Math.abs(airTime - other.airTime) <= 100) {
			short ownLength;
			short halfRight;
			short halfLeft;

			// Kind 5 objects use a fixed box 300 wide and 200 long.
			if (playerKind == 5) {
				ownLength = 200;
				halfRight = 150;
				halfLeft = 150;
			} else {
				halfLeft = shapeData[6 + steerDir];
				halfRight = shapeData[6 - steerDir];
				ownLength = shapeData[9];
			}

			short otherHalfLeft = other.shapeData[6 + other.steerDir];
			short otherHalfRight = other.shapeData[6 - other.steerDir];
			short otherLength = other.shapeData[9];

			int lead = distanceTo(other);
			int prevLead = positionKey(prevTrackLap, prevTrackIndex, prevTrackOffset, other.prevTrackLap, other.prevTrackIndex, other.prevTrackOffset);
			int far;
			int near;
			// near..far spans both leads plus ownLength, so a pass-through within one tick still
			// overlaps. Example: prevLead -300, lead 150 and length 200 give near -300 and far
			// 350, which meets other's 0..otherLength.
			if (prevLead > lead) {
				far = prevLead + ownLength;
				near = lead;
			} else {
				far = lead + ownLength;
				near = prevLead;
			}

			if (otherLength < near || far < 0) {
				collided = false;
			} else {
				int left = lateralPos - halfLeft;
				int right = lateralPos + halfRight;
				int otherLeft;
				int otherRight;
				if (other.lateralPos < other.prevLateralPos) {
					otherLeft = other.lateralPos - otherHalfLeft;
					otherRight = other.prevLateralPos + otherHalfRight;
				} else {
					otherLeft = other.prevLateralPos - otherHalfLeft;
					otherRight = other.lateralPos + otherHalfRight;
				}
				if (otherRight < left || right < otherLeft) {
					collided = false;
				} else {
					if (playerKind == 7) {
						collided = true;
					} else if (playerKind == 5) {
						// A hit object marks itself spinning, which updateEnd turns into inactive.
						// Kind 9 does this only for the player, and kinds 20 and above never do.
						if (other.playerKind == 1 && actionKind == 9) {
							spinning = true;
						} else if (actionKind != 9 && actionKind < 20) {
							spinning = true;
						}
						if (other.playerKind == 1) {
							Game.hitSprite.setFrame(0);
						}

						// Cases that set effectState also set its length, since the state number
						// is the duration in seconds. Shield charges absorb hazard kinds 1, 3, 8,
						// 10 and 11 instead.
						switch (actionKind) {
							case 0:
								if (other.playerKind == 1) {
									Game.raceScore += Game.pickupValues[1];
									Game.stats[13] += Game.pickupValues[6];
									Game.dirtyFlags |= 0x40;
									Game.trackEvents[itemTrack] = -4096;
									// Starts the first free rising popup, and if all ten are busy
									// no popup is shown.
									for (int i = 0; i < hitFlashTimers.length; i++) {
										if (hitFlashTimers[i] == 0) {
											hitFlashTimers[i] = 1;
											break;
										}
									}
								}
								break;
							case 1:
								// Effect 3 blocks the player's steering for three seconds.
								if (other.shieldHits > 0) {
									other.shieldHits--;
								} else {
									other.effectState = 3;
									other.effectStart = System.currentTimeMillis();
									if (other.playerKind == 1) {
										Game.hitSprite.setFrame(0xb);
									}
									if (other.playerKind == 1) {
										Game.triggerEvent(1);
									}
								}
								break;
							case 3:
								// Effect 5 reverses the player's steering keys for five seconds.
								if (other.shieldHits > 0) {
									other.shieldHits--;
								} else {
									other.effectState = 5;
									other.effectStart = System.currentTimeMillis();
									if (other.playerKind == 1) {
										Game.hitSprite.setFrame(0xb);
									}
									if (other.playerKind == 1) {
										Game.triggerEvent(3);
									}
								}
								break;
							// Kinds 4 and 6 grant an item through assignItem, and kind 4 also adds
							// to stats[13].
							case 4:
								Game.stats[13] += Game.pickupValues[4];
								Game.dirtyFlags |= 0x40;
								assignItem(other);
								break;
							case 6:
								assignItem(other);
								break;
							case 8:
								if (other.shieldHits > 0) {
									other.shieldHits--;
								} else {
									// Only the player is affected: effect 4 and the race score
									// halved.
									if (other.playerKind == 1) {
										other.effectState = 4;
										other.effectStart = System.currentTimeMillis();
										Game.raceScore /= 2;
										Game.hitSprite.setFrame(1);
									}

									if (other.playerKind == 1) {
										Game.triggerEvent(8);
									}
								}
								break;
							case 9:
								// Kind 9 fills the player's boost meter to boostMax.
								if (other.playerKind == 1) {
									if (Game.boostMeter < Game.boostMax) {
										Game.boostMeter = Game.boostMax;
										Game.dirtyFlags |= 0x80000;
									}
								}
								break;
							case 10:
								if (other.shieldHits > 0) {
									other.shieldHits--;
								} else {
									if (other.playerKind == 1) {
										Game.hitSprite.setFrame(12);
									}
									other.effectState = 6;
									other.effectStart = System.currentTimeMillis();
									other.takeDamage(10);
									// Writing -1 to the source event stops checkTrackHits from
									// spawning it again.
									Game.trackEvents[itemTrack] = -1;
								}
								break;
							case 11:
								if (other.shieldHits > 0) {
									other.shieldHits--;
								} else {
									if (other.playerKind == 1) {
										Game.hitSprite.setFrame(12);
									}
									Game.trackEvents[itemTrack] = -1;
									other.takeDamage(10);
									other.effectState = 6;
									other.effectStart = System.currentTimeMillis();
								}
								break;
						}
						// On contact this object's sideOffset and itemTrack are overwritten with
						// the lateral gap and the negated lead.
						sideOffset = other.lateralPos - this.lateralPos;
						itemTrack = -distanceTo(other);
						collided = true;
					} else {
						// Racer contact: relative motion, dx across and dz along, splits the
						// impulse into shares of 4096. Example: dx 3 and dz 4 give sideShare 1474
						// and forwardShare 2621.
						int moveX = this.lateralPos - this.prevLateralPos;
						int ownSpeed = this.trackStep;
						int otherMoveX = other.lateralPos - other.prevLateralPos;
						int otherSpeed = other.trackStep;

						int dx = moveX - otherMoveX;
						int dz = ownSpeed - otherSpeed;
						int lengthSq = dx * dx + dz * dz;
						// Identical motion would divide by zero, so it is treated as a pure
						// forward contact.
						if (lengthSq == 0) {
							dz = 1;
							lengthSq = 1;
						}

						int sideShare = (dx * dx << 12) / lengthSq;
						int forwardShare = (dz * dz << 12) / lengthSq;

						// sidePush is at least 500 and forwardPush at least 11377 when there is
						// forward closing. Both take the sign of the approach, and forwardPush is
						// floored at -79644.
						int sidePush = (Math.abs(this.yawRate - (other.yawRate + lastAccel)) * sideShare >> 12) * 2048 >> 12;
						if (sidePush < 500) {
							sidePush = 500;
						}
						if (dx < 0) {
							sidePush = -sidePush;
						}

						int forwardPush = (Math.abs(this.forwardSpeed - other.forwardSpeed) * forwardShare >> 12) * 4096 >> 12;
						if (dz != 0 && forwardPush < 11377) {
							forwardPush = 11377;
						}
						if (dz < 0) {
							forwardPush = -forwardPush;
						}
						if (forwardPush < -79644) {
							forwardPush = -79644;
						}
						this.yawRate -= sidePush;
						other.yawRate += sidePush;

						this.forwardSpeed -= forwardPush;
						other.forwardSpeed += forwardPush;

						// When this racer gains from the push but other is still faster, this
						// racer is set 30720 above other.
						if (forwardPush < 0 && other.forwardSpeed > this.forwardSpeed) {
							this.forwardSpeed = other.forwardSpeed + 30720;
						}
						boolean pushedAside = false;
						// A mostly along-track contact (forwardShare above 1024, a quarter) moves
						// this racer back out on the side it came from: to the front of other's
						// length, or to lead 0. A mostly sideways contact places it beside other
						// and sets pushedAside.
						if (forwardShare > 1024) {
							if (lateralPos + halfRight > other.lateralPos - otherHalfLeft
									&& lateralPos - halfLeft < other.lateralPos + otherHalfRight) {
								if (prevLead > 0 && lead < otherLength) {
									advanceTrack(otherLength - lead);
								} else if (prevLead < 0 && lead > 0) {
									advanceTrack(-lead);
								}
							}
						} else if (lead >= 0 && lead <= otherLength) {
							if (this.prevLateralPos < other.prevLateralPos) {
								this.lateralPos = other.lateralPos - otherHalfLeft - halfRight;
							} else {
								this.lateralPos = other.lateralPos + otherHalfRight + halfLeft;
							}
							pushedAside = true;
						}

						// Across teams, both racers take 5 damage and the item targets are
						// redirected toward each other's side.
						if (this.team != other.team) {
							if (other.playerKind == 1) {
								other.targetId = -1;
							} else {
								if (playerKind == 1) {
									this.targetId = -1;
								} else {
									this.targetId = 1;
								}
							}
							takeDamage(5);
							other.takeDamage(5);
						}
						// The racer on the left spins toward negative yaw (mode 2 if pushed aside,
						// else mode 3) and other spins toward positive yaw, mirrored when this
						// racer is on the right. A racer with no life crashes with mode 0.
						if (this.lateralPos < other.lateralPos) {
							if (this.life <= 0) {
								beginSpin(0);
							} else {
								if (pushedAside) {
									beginSpin(2);
								} else {
									beginSpin(3);
								}
							}
							other.beginSpin(1);
						} else {
							if (this.life <= 0) {
								beginSpin(0);
							} else {
								if (pushedAside) {
									beginSpin(1);
								} else {
									beginSpin(3);
								}
							}
							other.beginSpin(2);
						}
						collided = true;
					}
				}
			}
		}
		return collided;
	}

	/**
	 * Drives a rival for one tick. It picks a target speed from the stage table row
	 * rankTable[slot][2] plus wobble, runs timed effects and item grants, lets steer choose
	 * steerBias and use items, then calls move. After the finish the rival only matches the
	 * player's speed.
	 */
	final void think(int dt) {
		if (!active) {
			return;
		}
		if (Game.raceFinished) {
			this.forwardSpeed = Game.player.forwardSpeed;
			this.targetSpeed = Game.player.forwardSpeed;
			this.yawRate = 0;
			move(dt, 0, false);
			this.steerDir = 0;
			this.poseTarget = 4;
			return;
		} else {
			int playerLead = positionKey(trackLap, trackIndex, trackOffset, Game.player.prevTrackLap, Game.player.prevTrackIndex, Game.player.prevTrackOffset);
			int speed;
			// opponentIndex is chosen again only while steerMode is 0, so a running steering mode
			// keeps its target.
			if (steerMode == 0 && Game.activeActorCount == 3) {
				this.opponentIndex = 1;
			} else {
				if (steerMode == 0) {
					this.opponentIndex = Game.randomRange(0, 3) * 2;
				}
			}
			int opponentLead = positionKey(trackLap, trackIndex, trackOffset, Game.racers[opponentIndex].prevTrackLap,
					Game.racers[opponentIndex].prevTrackIndex, Game.racers[opponentIndex].prevTrackOffset);
			this.progressKey = trackKey(trackLap, trackIndex, trackOffset);
			switch (Game.stage) {
				case 0:
					// Example: a table value of 12 with wobble 0 gives (12 - 7) << 11 = 10240.
					speed = ((Game.stage0Speeds[slot][rankTable[slot][2]] - 7) + wobble) << 11;
					break;
				case 1:
					speed = ((Game.stage1Speeds[slot][rankTable[slot][2]] - 7) + wobble) << 11;
					break;
				case 2:
					speed = ((Game.stage2Speeds[slot][rankTable[slot][2]] - 7) + wobble) << 11;
					break;
				case 3:
					speed = ((Game.stage3Speeds[slot][rankTable[slot][2]] - 7) + wobble) << 11;
					break;
				case 4:
					speed = ((Game.stage4Speeds[slot][rankTable[slot][2]] - 7) + wobble) << 11;
					break;
				case 5:
					speed = ((Game.stage5Speeds[slot][rankTable[slot][2]] - 7) + wobble) << 11;
					break;
				case 6:
					speed = ((Game.stage6Speeds[slot][rankTable[slot][2]] - 7) + wobble) << 11;
					break;
				case 7:
					speed = ((Game.stage7Speeds[slot][rankTable[slot][2]] - 7) + wobble) << 11;
					break;
				case 8:
					speed = ((Game.stage8Speeds[slot][rankTable[slot][2]] - 7) + wobble) << 11;
					break;
				default:
					speed = 0;
			}
			if (life == 0) {
				speed = 0;
			}
			// The effect lasts effectState seconds from effectStart. State 2 holds wobble at -70
			// and restores it to 0 when the effect ends, and reaching segment 100 ends any effect
			// at once.
			if (effectState > 0) {
				boolean wasSlowed = false;
				if (effectState == 2) {
					wasSlowed = true;
					wobble = -70;
				}
				if (System.currentTimeMillis() - effectStart > effectState * 1000) {
					effectState = 0;
				}
				if (wasSlowed && effectState == 0) {
					wobble = 0;
				}
				if (trackIndex == 100) {
					effectState = 0;
					wobble = 0;
				}
			}
			// Past finalLap the speed is zeroed when a random value equals trackIndex, which can
			// only happen on the first few segments.
			if (trackLap > Game.finalLap && Game.randomRange(1, 4) == trackIndex) {
				speed = 0;
			}

			// Items are granted at segments 15, 65, 115 and 165 to a racer more than 500 behind
			// the player while the player is in position 5, or more than 6500 ahead. A crossing
			// tick can call this more than once.
			if ((playerLead < -500 && Game.playerPosition == 5 || playerLead > 6500) && (trackIndex == 15 || trackIndex == 65 || trackIndex == 115 || trackIndex == 165)) {
				assignItem(this);
			}
			if (Game.stage > 5 && team == 1) {
				if (trackIndex == 40 || trackIndex == 90 || trackIndex == 140 || trackIndex == 190) {
					assignItem(this);
				}
			}

			// A spinning racer keeps the targetSpeed it had.
			if (!spinning) {
				targetSpeed = speed;
			}

			if (team == 1) {
				steer(playerLead, 1);
			} else {
				steer(opponentLead, 1);
			}
			// Ending the item here lets drawing and the next item start cleanly.
			if (state != -1 && Game.racerItemSprites[slot].finished) {
				state = -1;
			}
			move(dt, steerBias, false);
			if (hitTimer > 0) {
				hitTimer--;
			}
		}
	}

	public final void setFrame(int frame) {
		selectFrame(frame, 0, screenX, screenY);
	}

	public final void tick() {
		advanceAnimation();
	}

	/**
	 * Runs one player tick. Input sets steering, gear, item selection and item use; boost, roll
	 * and target speed are settled; then move runs. Afterwards come edge overlays, lean and pose
	 * with hysteresis, landing effects, the speed threshold index, camera roll easing, engine and
	 * lane timers, and the skid state.
	 */
	final void stepPhysics(int dt) {
		prevSteerDir = steerDir;
		prevPose = poseTarget;
		progressKey = trackKey(trackLap, trackIndex, trackOffset);
		tickPending(dt);
		if (cooldown > 0) {
			cooldown -= dt;
		}

		// After the finish the player drops to gearSpeeds[0], is kept on the road, drives straight
		// and has the overlay cleared.
		if (Game.raceFinished) {
			gearState = 0;
			targetSpeed = gearSpeeds[gearState];
			if (lateralPos >= Game.config[8]) {
				lateralPos = Game.config[8];
			} else if (lateralPos <= -Game.config[8]) {
				lateralPos = -Game.config[8];
			}
			spinTimer = 0;
			crashed = false;
			spinning = false;
			yawRate = 0;
			skidState = -1;
			move(dt, 0, false);
			steerDir = 0;
			poseTarget = 4;
			clearPending();
			Game.dirtyFlags |= 0x10000;
			return;
		} else {
			boolean onGround = airTime == 0;
			int turn;
			boolean useItemKey = false;

			// Airborne, turn carries on the current yawRate slightly amplified. On the ground it
			// starts at 0 and only the steering keys set it.
			if (onGround) {
				turn = 0;
			} else {
				turn = yawRate + ((yawRate >> 4) * dt >> 12);
			}
			if (Game.currentFlags[5] == 1) {
				useItemKey = true;
			}
			if (Game.player.effectState > 0) {
				boolean wasSlowed = false;
				if (Game.player.effectState == 2) {
					wasSlowed = true;
				}
				// The player's effect timer also subtracts Game.lastTime. lastTime is cleared when
				// the effect ends, and ending state 2 puts the bike back in gear 1.
				if (System.currentTimeMillis() - Game.lastTime - effectStart > effectState * 1000) {
					effectState = 0;
				}
				if (effectState == 0) {
					Game.lastTime = 0L;
				}
				if (wasSlowed && effectState == 0) {
					gearState = 1;
				}
			}
			if (!crashed) {
				// effect state 5 reverses the steering keys
				if (Game.currentFlags[3] > 0) {
					if (effectState != 5) {
						turn = -itemTrack;
					} else {
						turn = itemTrack;
					}
				} else {
					if (Game.currentFlags[4] > 0) {
						if (effectState == 5) {
							turn = -itemTrack;
						} else {
							turn = itemTrack;
						}
					}
				}

				// A negative input flag 2 returns to gear 1. A positive one drops to gear 0 and
				// cancels any boost. Otherwise flag 1 moves the selection to the next filled slot
				// (wrapping to 0), and the use key fires the selected item.
				if (Game.currentFlags[2] < 0) {
					gearState = 1;
				} else if (Game.currentFlags[2] > 0) {
					if (gearState != 0) {
						if (gearState > 1) {
							boostTimer = 0;
						}
						gearState = 0;
						Game.gearShiftTimer = 6144;
					}
				} else if (Game.isFlagSet(1)) {
					if (Game.selectedItemSlot >= 0) {
						Game.achievementFlags |= 0x200000;
						Game.selectedItemSlot++;
						if (Game.selectedItemSlot == Game.itemSlotFilled.length) {
							Game.selectedItemSlot = 0;
						} else {
							if (!Game.itemSlotFilled[Game.selectedItemSlot]) {
								Game.selectedItemSlot = 0;
							}
						}
					}
				} else if (!Game.itemLocked && useItemKey && (Game.itemSlotFilled[0] || Game.itemSlotFilled[1] || Game.itemSlotFilled[2] || Game.itemSlotFilled[3])) {
					Game.achievementFlags |= 0x100000;

					// item slots hold the item type offset by 10
					itemType = Game.itemSlots[Game.selectedItemSlot] - 0xa;
					switch (itemType) {
						case 0:
							applyAction(0, 19, Game.playerItemSprite);
							break;
						case 1:
							applyAction(1, 24, Game.playerItemSprite);
							break;
						case 3:
							applyAction(3, 7, Game.playerItemSprite);
							break;
						case 4:
							applyAction(4, 1, Game.playerItemSprite);
							break;
						case 5:
							applyAction(5, 20, Game.playerItemSprite);
							break;
						case 6:
							applyAction(6, 21, Game.playerItemSprite);
							break;
						case 7:
							applyAction(7, 7, Game.playerItemSprite);
							break;
						case 8:
							applyAction(8, 4, Game.playerItemSprite);
							break;
						case 9:
							applyAction(9, 10, Game.playerItemSprite);
							break;
						case 10:
							applyAction(10, 13, Game.playerItemSprite);
							break;
					}
					// After use the selection becomes slot 0 if it still holds an item, and -1
					// otherwise.
					Game.selectedItemSlot = Game.itemSlotFilled[0] ? 0 : -1;

					if (Game.gameMode == 4) {
						if (itemType == 3 || itemType == 7 || itemType == 9 || itemType == 10) {
							Game.attackCount++;
						}
					}
				}
				// Each full 1024 of boostMeter steps the gear up at once, gears below 2 to 2 and
				// gear 2 to 3.
				if (Game.boostMeter >= 1024) {
					if (gearState < 2) {
						enterBoostGear(2);
					} else {
						if (gearState == 2) {
							enterBoostGear(3);
						}
					}
				}

				// Effect 3 cancels steering, and effect 2 forces gear 0 while the bike moves.
				if (effectState == 3) {
					turn = 0;
				} else {
					if (effectState == 2) {
						if (forwardSpeed != 0) {
							gearState = 0;
						}
					}
				}
				// A stopped bike in gear 0 is put back in gear 1 so it can pull away.
				if (forwardSpeed == 0) {
					if (gearState == 0) {
						if (Game.raceFinished) {
							gearState = 0;
						} else {
							gearState = 1;
						}
					}
				}
				if (state != -1) {
					if (Game.playerItemSprite.finished) {
						state = -1;
						poseTarget = 4;
					}
				}

			}
			// Roll follows the sign of the last tick's turn by dt*430 >> 13 per tick (53 for dt
			// 1024), but only above speed 5688. Otherwise rollTarget closes half its gap to
			// rollAngle.
			int rollStep = dt * 430 >> 12 >> 1;
			int roll = (turnInput != 0 ? turnInput > 0 ? 1 : -1 : 0) * rollStep;
			if (roll != 0 && forwardSpeed > 5688) {
				rollAngle += roll;
				rollTarget += roll;
				if (rollAngle < -130) {
					rollAngle = -130;
				}
				if (rollTarget < -130) {
					rollTarget = -130;
				}
				if (rollAngle > 130) {
					rollAngle = 130;
				}
				if (rollTarget > 130) {
					rollTarget = 130;
				}
			} else {
				rollTarget += rollAngle - rollTarget >> 1;
			}
			// When the boost time expires, boost continues if the meter can pay another 1024;
			// otherwise the bike drops to gear 1.
			if (boostTimer > 0) {
				boostTimer -= dt;
				if (boostTimer <= 0) {
					if (Game.boostMeter >= 1024) {
						Game.boostMeter -= 1024;
						Game.dirtyFlags |= 0x80000;
					} else {
						gearState = 1;
						Game.gearShiftTimer = 6144;
					}
				}
			}
			// In the air the current speed is held. Off the road on the ground, gear 1 aims at 7/8
			// of its gear speed and boost gears at 3/4.
			if (gearState < gearSpeeds.length) {
				targetSpeed = onGround ? gearSpeeds[gearState] : forwardSpeed;
			} else {
				targetSpeed = 0;
			}
			if (offRoadFlags != 0) {
				if (gearState != 0 && onGround) {
					if (gearState >= 2) {
						targetSpeed = targetSpeed * 3 >> 2;
					} else {
						targetSpeed = gearSpeeds[gearState] * 7 >> 3;
					}
				}
			}

			if (gearState > 0) {
				if (forwardSpeed == 0) {
					// Overlay 14 plays while in gear but stopped.
					setPending(14, 4096, false, 10);
				}
			}
			turnInput = turn;
			move(dt, turn, onGround && !crashed);
			boolean grounded = airTime == 0;
			if (forwardSpeed > 0) {
				if (grounded) {
					// Edge overlays: fully off the road plays 13, and partly off plays 12 on the
					// left and 11 on the right.
					if (offRoadFlags == 2) {
						setPending(13, 2048, false, 10);
					} else if (offRoadFlags == 1) {
						int wallEffect;
						if (trackSide == 1) {
							wallEffect = 12;
						} else {
							wallEffect = 11;
						}
						setPending(wallEffect, 2048, false, 10);
					}
				}
			}
			// Lean and pose use hysteresis. Entering a level needs the larger threshold, staying
			// at the level needs only the smaller one, and with neither the value steps one level
			// toward upright per tick. Thresholds scale with itemTrack/1024. Example: itemTrack
			// 1024, yaw 320 and previous steerDir 2 keep steerDir at 2, since 320 is under 350 but
			// over 300.
			if (gearState != 0 || forwardSpeed >= 28444) {
				int yaw = this.yawRate;
				int steerSoft = 50 * itemTrack >> 10;
				int steerHard = 350 * itemTrack >> 10;
				int holdSoft = 40 * itemTrack >> 10;
				int holdHard = 300 * itemTrack >> 10;
				if (yaw <= -steerHard || yaw <= -holdHard && prevSteerDir == -2) {
					steerDir = -2;
				} else if (yaw >= steerHard || yaw >= holdHard && prevSteerDir == 2) {
					steerDir = 2;
				} else if (yaw <= -steerSoft || yaw <= -holdSoft && prevSteerDir == -1) {
					steerDir = -1;
				} else if (yaw >= steerSoft || yaw >= holdSoft && prevSteerDir == 1) {
					steerDir = 1;
				} else if (steerDir > 0) {
					steerDir--;
				} else if (steerDir < 0) {
					steerDir++;
				}

				int enter3 = 50 * itemTrack >> 10;
				int enter2 = 170 * itemTrack >> 10;
				int enter1 = 350 * itemTrack >> 10;
				int enter0 = 700 * itemTrack >> 10;
				int hold3 = 40 * itemTrack >> 10;
				int hold2 = 140 * itemTrack >> 10;
				int hold1 = 300 * itemTrack >> 10;
				int hold0 = 600 * itemTrack >> 10;
				if (yaw <= -enter0 || yaw <= -hold0 && prevPose == 0) {
					poseTarget = 0;
				} else if (yaw >= enter0 || yaw >= hold0 && prevPose == 8) {
					poseTarget = 8;
				} else if (yaw <= -enter1 || yaw <= -hold1 && prevPose == 1) {
					poseTarget = 1;
				} else if (yaw >= enter1 || yaw >= hold1 && prevPose == 7) {
					poseTarget = 7;
				} else if (yaw <= -enter2 || yaw <= -hold2 && prevPose == 2) {
					poseTarget = 2;
				} else if (yaw >= enter2 || yaw >= hold2 && prevPose == 6) {
					poseTarget = 6;
				} else if (yaw <= -enter3 || yaw <= -hold3 && prevPose == 3) {
					poseTarget = 3;
				} else if (yaw >= enter3 || yaw >= hold3 && prevPose == 5) {
					poseTarget = 5;
				} else if (poseTarget > 4 && poseTarget < 10) {
					poseTarget--;
				} else if (poseTarget < 4) {
					poseTarget++;
				}
			} else {
				steerDir = 0;
				poseTarget = 4;
			}
			// A crashed bike plays overlay 16 once settled or 15 while bouncing. Any other landing
			// shakes in proportion to peakAir, at full strength from 300 up. Example: peakAir 150
			// gives impact 2048, a shake of 1638 and strength 3.
			if (landed) {
				if (crashed) {
					if (airTime == 0) {
						setPending(16, 6144, false, 0);
					} else {
						setPending(15, 2457, false, 1);
					}
				} else {
					int impact = (peakAir << 12) / 300;
					if (impact > 4096) {
						impact = 4096;
					}
					Game.shake((impact * 1638 >> 12) + 819, 0, 1, impact * 6 >> 12);
					setPending(6, 2048, false, 10);
				}
			}
			// Flags a redraw when forwardSpeed << 1 >> 12 differs from the same value before the
			// eased change made in move.
			if (forwardSpeed << 1 >> 12 != forwardSpeed - speedDelta << 1 >> 12) {
				Game.dirtyFlags |= 0x10000;
			}
			if (lateralPos >= Game.config[8]) {
				lateralPos = Game.config[8];
			} else if (lateralPos <= -Game.config[8]) {
				lateralPos = -Game.config[8];
			}

			// thresholdIndex climbs while speed exceeds the next threshold and falls while below
			// the previous one, and this loop never takes it below 1.
			while (thresholdIndex < speedThresholds.length - 1) {
				if (forwardSpeed > speedThresholds[thresholdIndex]) {
					thresholdIndex++;
				} else {
					break;
				}
			}
			while (thresholdIndex > 1) {
				if (forwardSpeed < speedThresholds[thresholdIndex - 1]) {
					thresholdIndex--;
				} else {
					break;
				}
			}
			// subFrameCounter keeps the previous angleOffset. angleOffset then moves a quarter of
			// the way toward rollTarget without overshooting.
			Game.subFrameCounter = Game.angleOffset;
			int rollDiff = rollTarget - Game.angleOffset;
			Game.angleOffset += rollDiff >> 2;
			if (rollDiff > 0 && Game.angleOffset > rollTarget) {
				Game.angleOffset = rollTarget;
			} else if (rollDiff < 0 && Game.angleOffset < rollTarget) {
				Game.angleOffset = rollTarget;
			}
			// Engine and lane timers cycle every 4096 units, the engine one only above speed
			// 227555.
			if (forwardSpeed > 0) {
				if (forwardSpeed > 227555) {
					engineTimer -= dt;
					if (engineTimer < 0) {
						engineTimer += 4096;
					}
				}
				int lanePos = lateralPos + Game.config[8];
				int lane;
				if (lanePos < 0) {
					lane = lanePos / Game.laneWidth - 1;
				} else {
					lane = lanePos / Game.laneWidth;
				}
				// The lane mask is read with lane 0 as its highest of laneDivisions bits.
				if (lane < Game.laneDivisions && lane >= 0 && (Game.layerMask >> Game.laneDivisions - lane - 1 & 1) == 0) {
					boostTimer2 -= dt;
					if (boostTimer2 < 0) {
						boostTimer2 += 4096;
					}
				}
				tickBob(dt);
			}

			// A skid starts on entering a hard lean (steerDir ±2) on the ground or on landing in
			// one, with state 11 or 13 by side. It ends on leaving the hard lean or the ground,
			// and skidTimer counts while it lasts.
			if (grounded) {
				if (prevSteerDir != steerDir || landed) {
					if (Math.abs(steerDir) == 2) {
						skidState = steerDir < 0 ? 11 : 13;
						skidTimer = 0;
					} else if (Math.abs(prevSteerDir) == 2) {
						skidState = -1;
						if (skidTimer > 4096) {
						}
					}
				}
			} else if (skidState >= 0) {
				skidState = -1;
			}
			if (skidState >= 0) {
				skidTimer += dt;
			}
		}
	}

	/**
	 * Winds down crashes and spins. A crashed player sheds speed and yaw toward 0; once nearly
	 * stopped, grounded and past the crash time, it changes to state 0x27 after a 400 delay. A
	 * crashed rival trails at 28/32 of the player's speed until it is 1024 behind, then recovers,
	 * and kind 2 leaves the race. A plain spin ends when spinTimer runs out.
	 */
	final void coast(int dt) {
		if (crashed) {
			if (spinTimer > dt) {
				spinTimer -= dt;
			} else {
				spinTimer = 0;
			}

			if (playerKind == 1) {

				// The fraction removed is dt*3/2 over 4096, capped at the whole gap. For dt 1024
				// that is 3/8 of speed and yaw per tick.
				forwardSpeed += (Math.min(Math.max(dt * 3 >> 1, 0), 0x1000) * (0 - forwardSpeed)) >> 12;
				yawRate += (Math.min(Math.max(dt * 3 >> 1, 0), 0x1000) * (0 - yawRate)) >> 12;

				if (forwardSpeed < 11377 && Math.abs(yawRate) < 50 && airTime == 0 && spinTimer == 0) {
					Game.stateDelay = 400;
					Game.changeState(0x27, 0x23);
				}
			} else {
				forwardSpeed = Game.player.forwardSpeed * 28 >> 5;
				if (forwardSpeed < 0) {
					forwardSpeed = 0;
				}
				if (distanceTo(Game.player) < -1024) {
					spinning = false;
					crashed = false;
					if (playerKind == 2) {
						active = false;
					}
				}
			}
		} else if (spinTimer > 0) {
			spinTimer -= dt;
			if (spinTimer <= 0) {
				spinning = false;
				if (playerKind != 1) {
					steerDir = 0;
					poseTarget = 4;
				}
			}
		}
	}

	/**
	 * End-of-tick step for track objects. A hit (spinning) object is deactivated unless its kind
	 * is 9 or 20 and above. Otherwise its prev fields are synced, yawRate is cleared, and once it
	 * is 1024 behind the player it is deactivated and kinds 2 and 3 write -4096 to their source
	 * event.
	 */
	final void updateEnd() {
		if (active) {
			if (spinning) {
				if (actionKind == 9 || actionKind >= 20) {

				} else {
					active = false;
				}
			} else {
				prevTrackOffset = trackOffset;
				prevTrackIndex = trackIndex;
				prevLateralPos = lateralPos;
				prevTrackLap = trackLap;
				yawRate = 0;

				if (distanceTo(Game.player) < -1024) {
					active = false;
					if (actionKind == 3 || actionKind == 2) {
						Game.trackEvents[itemTrack] = -4096;
					}
				}
			}
		}
	}

	/**
	 * Projects the racer from the row data for segment onto the screen. Depth, x and y move along
	 * the row direction scaled by trackOffset, screen x is worldX*focalLength/z + 120, and screen
	 * y is measured up from horizonScreenY. A depth of 0 or less returns false and leaves the old
	 * projection. scale is 600 (1200 for spawnKind 1) << 12 / z, capped at 4000; for example z
	 * 2400 gives 1024.
	 */
	final boolean projectTo(int segment) {
		boolean projected = false;
		int z = (Game.rowDepth[segment] + (Game.rowDirZ[segment] * trackOffset >> 12));
		if (z > 0) {
			int worldX = (lateralPos + Game.rowX[segment] + (Game.rowDirX[segment] * trackOffset >> 12));
			int worldY = (Game.rowY[segment] + (Game.rowDirY[segment] * trackOffset >> 12));
			int projectedX = (worldX * Game.focalLength / z + 120);
			int projectedY = (Game.horizonScreenY - (worldY * Game.focalLength / z));
			int rawScale = 0;
			if (spawnKind == 1) {
				rawScale = 600;
			}

			rawScale += 600;
			rawScale = ((rawScale << 12) / z);
			projX = projectedX;
			projY = projectedY;
			if (playerKind == 1) {
				// In these game states the player's screen y is capped at 298.
				if (Game.gameState == 35 || Game.gameState == 48 || Game.gameState == 49) {
					projY = projY > 298 ? 298 : projY;
				}
			}
			this.scale = rawScale > 4000 ? 4000 : rawScale;
			projected = true;
		}
		return projected;
	}

	final boolean collideWithPlayer() {
		return resolveCollision(Game.player);
	}

	/**
	 * Scans each segment entered this tick, from just after prevTrackIndex up to trackIndex and
	 * wrapping at config[18]. For the player it handles obstacle shapes, spawns roadside and event
	 * objects into Game.trackObjects, and runs spin and init events. Then a racer off the road
	 * against a wall is pushed back and spun (player) or damaged (other spinning racers).
	 */
	final void checkTrackHits() {
		if (crashed) {
			return;
		}
		short halfLeft = shapeData[6 + steerDir];
		short halfRight = shapeData[6 - steerDir];
		int ownLeft = lateralPos - halfLeft;
		int ownRight = lateralPos + halfRight;

		int segment = prevTrackIndex;
		while (segment != trackIndex) {
			segment++;
			segment %= Game.config[18];

			short event = Game.trackEvents[segment];
			// The top four bits give the event kind. 0 spawns object kind event, 0x3000 is an
			// obstacle whose low 11 bits index obstacleShapes with 0x800 mirroring it, 0x8000
			// calls beginSpin(4) when grounded, and 0xB000 calls initGameValues up to finalLap. -1
			// means no event.
			int eventKind = event & 0xf000;

			if (playerKind == 1) {
				if (eventKind == 0x3000) {
					System.out.println("F3D!!!!");
					short[] shape = Game.obstacleShapes[event & 0x7ff];
					if (shape == null) {
						return;
					}
					int mirrored = event & 0x800;
					int length = shape.length;
					// Each shape pair is a lateral span, negated and swapped when mirrored. An
					// overlap within 100 of either side pushes the bike out and spins it away from
					// the span; a deeper overlap sends it back to the start of that segment.
					// Example: span -200..100 and a bike at 40 with half-widths 60 give overlaps
					// 120 and 300, so it is sent back.
					for (int p = 0; p < length; p += 2) {
						short first = shape[p];
						int right = shape[p + 1];
						int left;
						if (mirrored != 0) {
							left = -right;
							right = -first;
						} else {
							left = first;
						}

						int overlapLeft = right - ownLeft;
						int overlapRight = ownRight - left;
						if (overlapLeft > 0 && overlapRight > 0) {
							if (overlapLeft < 100) {
								lateralPos = right + halfLeft;
								prevLateralPos = lateralPos;
								beginSpin(1);
							} else if (overlapRight < 100) {
								lateralPos = left - halfRight;
								prevLateralPos = lateralPos;
								beginSpin(2);
							} else {
								advanceTrack(-trackOffset + (segment - trackIndex << 10));
							}
						}
					}
				}
				short eventObject = Game.trackEvents[segment];
				short leftObject = Game.eventType[segment];
				short rightObject = Game.rightObjects[segment];
				if (leftObject >= 0) {
					// On the last lap nothing spawns from segments within 50 of the track's end.
					if (trackLap >= Game.finalLap) {
						if (segment + 50 >= Game.config[18]) {
							leftObject = -1;
						}
					}
					if (leftObject >= 0) {
						// Left objects sit eventData in from the left edge (-config[8]), and right
						// objects sit at eventExtra from the right edge.
						int spawnX = Game.eventData[segment] - Game.config[8];
						// Objects spawn 20 segments past the event, in the first free slot of the
						// 32-slot trackObjects pool. When the pool is full, the spawn is dropped.
						for (int i = 0; i < 32; i++) {
							if (!Game.trackObjects[i].active) {
								Racer trackObject = Game.trackObjects[i];
								trackObject.active = true;
								trackObject.spinning = false;
								trackObject.trackIndex = segment + 20;
								trackObject.trackLap = trackLap;
								if (trackObject.trackIndex >= Game.config[18]) {
									trackObject.trackIndex -= Game.config[18];
									trackObject.trackLap++;
								}
								trackObject.trackOffset = 0;
								trackObject.lateralPos = spawnX;

								trackObject.airTime = 100;
								trackObject.prevTrackIndex = trackObject.trackIndex;
								trackObject.prevTrackOffset = trackObject.trackOffset;
								trackObject.prevLateralPos = trackObject.lateralPos;
								trackObject.prevTrackLap = trackObject.trackLap;
								// Roadside kind k uses animation k - 8, and actionKind keeps k for
								// resolveCollision.
								trackObject.setFrame(leftObject + 12 - 20);
								trackObject.actionKind = leftObject;
								trackObject.itemTrack = segment;
								trackObject.spawnKind = 0;
								break;
							}
						}
					}
				}
				if (rightObject >= 0) {
					if (trackLap >= Game.finalLap) {
						if (segment + 50 >= Game.config[18]) {
							rightObject = -1;
						}
					}
					if (rightObject >= 0) {
						short objectX = Game.eventExtra[segment];
						int spawnX = Game.config[8] + objectX;
						for (int i = 0; i < 32; i++) {
							if (!Game.trackObjects[i].active) {
								Racer trackObject = Game.trackObjects[i];
								trackObject.active = true;
								trackObject.spinning = false;
								trackObject.trackIndex = segment + 20;
								trackObject.trackLap = trackLap;
								if (trackObject.trackIndex >= Game.config[18]) {
									trackObject.trackIndex -= Game.config[18];
									trackObject.trackLap++;
								}
								trackObject.trackOffset = 0;
								trackObject.lateralPos = spawnX;

								trackObject.airTime = 100;
								trackObject.prevTrackIndex = trackObject.trackIndex;
								trackObject.prevTrackOffset = trackObject.trackOffset;
								trackObject.prevLateralPos = trackObject.lateralPos;
								trackObject.prevTrackLap = trackObject.trackLap;
								trackObject.setFrame(rightObject + 12 - 20);
								trackObject.actionKind = rightObject;
								trackObject.itemTrack = segment;
								trackObject.spawnKind = 0;
								break;
							}
						}
					}
				}
				if (eventObject == -1) {
					continue;
				} else {
					if (eventKind == 0) {
						if (trackLap >= Game.finalLap) {
							if (segment + 50 >= Game.config[18]) {
								continue;
							}
						}
						short eventX = Game.trackEventX[segment];
						int spawned = 0;
						for (int i = 0; i < 32; i++) {
							if (!Game.trackObjects[i].active) {
								Racer trackObject = Game.trackObjects[i];
								trackObject.active = true;
								trackObject.spinning = false;
								trackObject.trackIndex = segment + 20;
								trackObject.trackLap = trackLap;
								if (trackObject.trackIndex >= Game.config[18]) {
									trackObject.trackIndex -= Game.config[18];
									trackObject.trackLap++;
								}
								trackObject.trackOffset = 0;

								// Event objects spread from eventX: the first sits at eventX and
								// later ones alternate at -700 and +700.
								trackObject.lateralPos = (spawned > 0 ? ((spawned % 2 == 0 ? 1 : -1) * 700) : 0) + eventX;

								trackObject.airTime = 100;
								trackObject.prevTrackIndex = trackObject.trackIndex;
								trackObject.prevTrackOffset = trackObject.trackOffset;
								trackObject.prevLateralPos = trackObject.lateralPos;
								trackObject.prevTrackLap = trackObject.trackLap;
								trackObject.setFrame(eventObject);
								trackObject.actionKind = eventObject;
								trackObject.itemTrack = segment;
								trackObject.spawnKind = 1;
								spawned++;
								// kinds 4 and 10 spawn a row of three objects
								if (spawned == (eventObject != 4 && eventObject != 10 ? 1 : 3)) {
									break;
								}
							}
						}
						continue;
					} else {
						if (eventKind == 0x8000) {
							if (airTime == 0) {
								beginSpin(4);
							}
							continue;
						} else {
							if (eventKind == 5 << 12) {
								if (trackLap == 2) {
								}
								continue;
							} else {
								if (eventKind == 11 << 12) {
									if (trackLap <= Game.finalLap) {
										Game.initGameValues();
									}
								}
							}
						}
					}
				}
			}
		}

		if (!crashed) {
			if (offRoadFlags != 0) {
				// Bits 0-1 of trackWalls mark a left wall (1), a right wall (2) or both (3).
				int walls = Game.trackWalls[trackIndex] & 3;

				boolean leftWall = walls == 3 || walls == 1;
				boolean rightWall = walls == 3 || walls == 2;

				if (playerKind == 1) {
					if (trackSide == 1 && leftWall) {
						lateralPos = leftBound() + halfLeft;
						beginSpin(1);
					}
					if (trackSide == 2 && rightWall) {
						lateralPos = rightBound() - halfRight;
						beginSpin(2);
					}
				} else if (spinning && (offRoadFlags == 1 && trackSide == 1 && leftWall
						|| offRoadFlags == 1 && trackSide == 2 && rightWall
						|| offRoadFlags == 2)) {
					// Damage is rankTable[slot][0] for kinds other than 1 and 3 that have a slot,
					// and 100 otherwise.
					takeDamage(playerKind != 1 && playerKind != 3 && slot >= 0 ? rankTable[slot][0] : 100);
				}
			}
		}
	}
}
