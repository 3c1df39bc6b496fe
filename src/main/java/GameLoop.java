/**
 * Runs the per-frame simulation of a vertically scrolling shooter on its own thread, keeping all
 * world state in fields of the TowerDefenseCanvas it was built with. Each frame of run does the
 * following in order: it advances the view and player and moves every entity list. It releases map
 * content as the view reaches new 34-pixel rows, drives the boss and lets towers and enemies fire.
 * It then resolves shots, bombs, pickups and contacts, unlinks whatever has left the view, checks
 * for level end or death, and finally paints and sleeps out a 50 ms frame. Every list is doubly
 * linked with the newest entry at its head: walks go through prev, next points back toward the
 * head, and the canvas fields loopNode and loopUnit serve as the shared walk cursors. isqrt
 * supplies the distances used to aim shots and dives.
 */
class GameLoop extends Thread { 
	
	
	/**
	 * Only constructor that sets state: firstTick starts true so the first release scan walks each
	 * schedule to its end instead of stopping at the first entry that is not yet due.
	 */
	private GameLoop(TowerDefenseCanvas canvas) {
		firstTick = true;
		game = canvas;

	}

	GameLoop(TowerDefenseCanvas canvas, Marker marker) {
		this(canvas);
	}

	// Integer square root by Newton iteration, at most 16 steps.
	int isqrt(int s) {
		// Inputs below 2, including 0 and negatives, give 1; callers divide the result by 3 to 6,
		// so a distance of 0 or 1 still yields zero steps and takes their fallback branch.
		if (s < 2) {
			return 1;
		}
		// Starts from (s + 1) / 2; for s = 100 the guesses run 50, 26, 14, 10, 10, and the loop
		// ends when a guess repeats, returning 10.
		int a = s + 1 >> 1;
		int b = 0;
		// The non-short-circuit & only combines the two tests here; the 16-step cap ends inputs
		// whose guesses alternate between two neighbours, such as s = 3 flipping between 1 and 2.
		for (int i = 0; i < 16 & b != a; i++) {
			b = a;
			a = (s / a + a) >> 1;
		}
		return a;
	}

	/**
	 * Synchronized on this thread object for the whole game; each pass of the while loop is one
	 * frame while running is set, and the loop ends once animating is cleared.
	 */
	public synchronized void run() {
		// Frame counter used for fractional speeds: the test i % 3 == 0 || i % 17 == 7 is true on
		// 19 frames in every 51, so ground items drift about 1.37 px per frame. It restarts at 2
		// on respawn.
		int i = 2;
		while (game.animating) {
			i++;
			// Nothing below, including the paint and the sleep, runs while running is false.
			if (game.running) {
				// Frame start time; the sleep at the end subtracts the time spent since this
				// stamp.
				game.frameStamp = System.currentTimeMillis();
				// The world update is frozen while the end-of-level message shows or after game
				// over; the slide-out handled further down still runs in the message case.
				if (!game.showMessage && !game.gameOver) {
					// aimTimer cycles 0..9; homing enemies re-aim only when it is 0, once every
					// ten frames.
					game.aimTimer++;
					game.aimTimer %= 10;
					// Counts down by one per frame and stops at 0; a negative value is left
					// unchanged.
					if (game.shieldTimer > 0) {
						game.shieldTimer--;
					}
					// A downed plane loses its steering, so it only rides the scroll while its
					// explosion sequence plays.
					if (game.playerDown) {
						game.velY = 0;
						game.velX = 0;
					}
					// World y grows downward with the view: player and scrollY both gain 4 per
					// frame, so a zero velY keeps the plane still on screen and velY moves it
					// relative to the view.
					game.playerY += 4 + game.velY;
					game.playerX += game.velX;
					game.scrollY += 4;
					// Vertical clamp keeps the plane between one 34-pixel cell below the view top
					// and the top of the HUD bar; hitting either edge cancels velY.
					if (game.playerY < game.scrollY + 34) {
						game.playerY = game.scrollY + 34;
						game.velY = 0;
					} else if (game.playerY > game.scrollY + game.getHeight() - game.hudBar.getHeight()) {
						game.playerY = game.scrollY + game.getHeight() - game.hudBar.getHeight();
						game.velY = 0;
					}
					// Horizontal clamp to 0..min(width − 34, 204): a 240-wide canvas gives 204, a
					// 200-wide one gives 166, and hitting either edge cancels velX.
					if (game.playerX < 0) {
						game.playerX = 0;
						game.velX = 0;
					} else if (game.playerX > game.getWidth() - 34 || game.playerX > 204) {
						game.playerX = Math.min(game.getWidth() - 34, 204);
						game.velX = 0;
					}
					// The drone follows the player in steps of 4 on each axis and snaps into
					// place once within 4, resting one cell below playerY.
					if (game.droneOn) {
						// This first +4 carries the drone with the scroll before its own follow
						// step, so the follow rules below work in screen terms.
						game.droneY += 4;
						if (game.droneX < game.playerX - 4) {
							game.droneX += 4;
						} else if (game.droneX > game.playerX + 4) {
							game.droneX -= 4;
						} else {
							game.droneX = game.playerX;
						}
						if (game.droneY < game.playerY + 34 - 4) {
							game.droneY += 4;
						} else if (game.droneY > game.playerY + 34 + 4) {
							game.droneY -= 4;
						} else {
							game.droneY = game.playerY + 34;
						}
					}
					// Background offset gains a net 3 per frame, or 2 on the frames where i % 3 ==
					// 0 or i % 17 == 7.
					game.bgOffset += 4;
					game.bgOffset--;
					if (i % 3 == 0 || i % 17 == 7) {
						game.bgOffset--;
					}
					// Player shots store their per-frame velocity in width (x) and height (y).
					game.loopNode = game.shotHead;
					while (game.loopNode != null) {
						game.loopNode.x += game.loopNode.width;
						game.loopNode.y += game.loopNode.height;
						game.loopNode = game.loopNode.prev;
					}
					// Bombs fall height + 1 per frame and burn one unit of the fuse kept in the
					// low byte of width; the high byte of width counts blast generations, see the
					// detonation pass further down.
					game.loopNode = game.bombHead;
					while (game.loopNode != null) {
						game.loopNode.y += game.loopNode.height + 1;
						game.loopNode.width--;
						// Fast bombs (depth bit 256) add half their speed again: height 6 falls 7
						// + 3 = 10 per frame.
						if ((game.loopNode.depth & 256) != 0) {
							game.loopNode.y += game.loopNode.height >> 1;
						}
						// Drifting bombs (depth bit 512) follow half the player's horizontal
						// velocity, e.g. velX 6 moves the bomb 3 to the side.
						if ((game.loopNode.depth & 512) != 0) {
							game.loopNode.x += game.velX >> 1;
						}
						game.loopNode = game.loopNode.prev;
					}
					// Enemy shots move by width and height; those with depth bit 1024 home on the
					// player before moving.
					game.loopNode = game.enemyShotHead;
					while (game.loopNode != null) {
						// Homing steers one unit per frame toward the player, keeping x speed
						// within −7..7 and y speed within −3..11; since the view gains 4 per
						// frame, that is −7..7 on both axes on screen.
						if ((game.loopNode.depth & 1024) > 0) {
							if (game.loopNode.x > game.playerX && game.loopNode.width > -7) {
								game.loopNode.width--;
							} else if (game.loopNode.x < game.playerX && game.loopNode.width < 7) {
								game.loopNode.width++;
							}
							if (game.loopNode.y > game.playerY && game.loopNode.height > -3) {
								game.loopNode.height--;
							} else if (game.loopNode.y < game.playerY && game.loopNode.height < 11) {
								game.loopNode.height++;
							}
							// The low byte of depth counts the shot's age and bit 1024 sits above
							// it, so a shot created with depth 1024 reaches 1045 on its 21st
							// frame, passes the > 20 test and bursts.
							game.loopNode.depth++;
							if ((game.loopNode.depth & 255) > 20) {
								GridNode g = new GridNode(game, game.loopNode.x, game.loopNode.y, 5, 0, 0);
								g.prev = game.explosionHead;
								game.explosionHead = g;
								if (game.explosionHead.prev != null) {
									game.explosionHead.prev.next = game.explosionHead;
								}
								// y −35 puts the burst shot above the view, where the enemy-shot
								// pruning pass drops it.
								game.loopNode.y = -35;
							}
						}
						game.loopNode.x += game.loopNode.width;
						game.loopNode.y += game.loopNode.height;
						game.loopNode = game.loopNode.prev;
					}
					// Tower shots move like enemy shots and home the same way when depth bit 1024
					// is set, but every tower shot ages by one each frame; the player check and
					// the removal pass only act on one once its age reaches 20.
					game.loopNode = game.towerShotHead;
					while (game.loopNode != null) {
						if ((game.loopNode.depth & 1024) > 0) {
							if (game.loopNode.x > game.playerX && game.loopNode.width > -7) {
								game.loopNode.width--;
							} else if (game.loopNode.x < game.playerX && game.loopNode.width < 7) {
								game.loopNode.width++;
							}
							if (game.loopNode.y > game.playerY && game.loopNode.height > -3) {
								game.loopNode.height--;
							} else if (game.loopNode.y < game.playerY && game.loopNode.height < 11) {
								game.loopNode.height++;
							}
						}
						game.loopNode.x += game.loopNode.width;
						game.loopNode.y += game.loopNode.height;
						// Age lives in the low byte of depth, below the 512 and 1024 bits copied
						// from the tower's flags.
						game.loopNode.depth++;
						game.loopNode = game.loopNode.prev;
					}
					// Decorations drift down 1 px per frame, 2 on the extra frames chosen by i,
					// the same rate as wrecks and towers without movement flags.
					game.loopNode = game.decorationHead;
					while (game.loopNode != null) {
						game.loopNode.y++;
						if (i % 3 == 0 || i % 17 == 7) {
							game.loopNode.y++;
						}
						game.loopNode = game.loopNode.prev;
					}
					// Wrecks are GridUnits and keep their position in offsetY, so they advance
					// offsetY at the same fractional rate.
					game.loopUnit = game.wreckHead;
					while (game.loopUnit != null) {
						game.loopUnit.offsetY++;
						if (i % 3 == 0 || i % 17 == 7) {
							game.loopUnit.offsetY++;
						}
						game.loopUnit = game.loopUnit.prev;
					}
					// Map row, in 34-pixel cells, that sits just past the bottom of the play area;
					// scheduled content is released when its row reaches mapRow.
					short screenRow = (short) ((game.scrollY + game.getHeight() - game.hudBar.getHeight() + 34) / 34);
					// Cloud spawn chance is 1 in cloudHeight / 2 per frame; a new cloud starts
					// just below the play area at an x from −cloudWidth up to the canvas width, so
					// it may overlap either edge, assuming randomInt returns below its argument.
					if (game.randomInt(game.cloudImage.getHeight() >> 1) == 0) {
						game.loopNode = new GridNode(game, game.randomInt(game.getWidth() + game.cloudImage.getWidth()) - game.cloudImage.getWidth(), game.scrollY + game.getHeight() - game.hudBar.getHeight() + game.cloudImage.getHeight(),
						0, 0, 0);
						game.loopNode.prev = game.cloudHead;
						game.cloudHead = game.loopNode;
						if (game.cloudHead.prev != null) {
							game.cloudHead.prev.next = game.cloudHead;
						}
					}
					// Only one bomb is launched per frame; repeated requests before this point
					// collapse into this single flag.
					if (game.bombRequested) {
						game.bombRequested = false;
						// New bomb: width 20 is the fuse, height 6 the speed, and depth carries
						// the spread, fast and drifting flags as 128, 256 and 512.
						game.loopNode = new GridNode(game, game.playerX + 17 - game.bombImage.getHeight() / 2, game.playerY, 20, 6, (game.spreadCount > 0 ? 128 : 0) + (game.fastBombs ? 256 : 0) + (game.driftingBombs ? 512 : 0));
						// spreadCount is the number of spread bombs left; each launch uses one.
						if (game.spreadCount > 0) {
							game.spreadCount--;
						}
						game.loopNode.prev = game.bombHead;
						game.bombHead = game.loopNode;
						if (game.bombHead.prev != null) {
							game.bombHead.prev.next = game.bombHead;
						}
					}
					// Runs once per new row, about every 8 or 9 frames at 4 px of scroll, and
					// stops once the view passes the last map row.
					if (screenRow != game.mapRow && screenRow < game.rowCount) {
						game.mapRow = screenRow;
						// eventList must be sorted by release row (column 3): after the first tick
						// the scan stops at the first future entry, and eventIndex marks how far it
						// has reached.
						for (int ev = game.eventIndex; ev < game.eventList.length; ev++) {
							// Column 3 is the release row and column 1 the unit type: types above
							// 8 go to the tower list, 8 marks boss parts, and the rest go to the
							// enemy list.
							if (game.eventList[ev][3] <= game.mapRow) {
								game.loopUnit = new GridUnit(game, game.eventList[ev]);
								// offsetY is the bottom edge of a unit for hit tests, which span
								// offsetY − height to offsetY; the unit height is added here to
								// the position GridUnit takes from the event.
								game.loopUnit.offsetY += game.unitSizes[game.loopUnit.kind][1];
								if (game.eventList[ev][1] > 8) {
									game.loopUnit.prev = game.towerHead;
									game.towerHead = game.loopUnit;
									if (game.towerHead.prev != null) {
										game.towerHead.prev.next = game.towerHead;
									}
								} else {
									// Flag 256 gives a unit a near-infinite hit count (16777215),
									// and each such unit raises bunkerCount.
									if ((game.loopUnit.flags & 256) > 0) {
										game.loopUnit.hitPoints = 16777215;
										game.bunkerCount++;
									}
									game.loopUnit.prev = game.enemyHead;
									game.enemyHead = game.loopUnit;
									if (game.enemyHead.prev != null) {
										game.enemyHead.prev.next = game.enemyHead;
									}
									// The first released type-8 event builds the whole boss at
									// once; later type-8 releases only attach to the chain built
									// here.
									if (game.bossUnit == null && game.eventList[ev][1] == 8) {
										// Boss anchor: its parts are all type 8 events, chained behind it
										game.bossUnit = new GridUnit(game, new short[] {0, 8, 16383, 16383});
										// Boss health scales with weapon type and shot count, e.g.
										// weapon 1 with 3 shots gives 100*2*3 = 600; bossType 1
										// halves it.
										game.bossUnit.hitPoints = 100 * (game.weaponType + 1) * game.shotCount;
										if (game.bossType == 1) {
											game.bossUnit.hitPoints = game.bossUnit.hitPoints >> 1;
										}
										game.bossUnit.timer = -1;
										// This chain is a second set of GridUnits, one per type-8
										// event in the whole list, released or not; each node's
										// next will point to the matching live enemy once that
										// part is released.
										GridUnit chain = null;
										for (int j = 0; j < game.eventList.length; j++) {
											if (game.eventList[j][1] == 8) {
												game.loopUnit = new GridUnit(game, game.eventList[j]);
												game.loopUnit.prev = chain;
												chain = game.loopUnit;
											}
										}

										game.bossUnit.prev = chain;
										// The pass lowers the anchor's offsetX to the smallest
										// part x and offsetY to the smallest part y plus 34, and
										// adds the chain length to bossParts.
										for (GridUnit part = game.bossUnit.prev; part != null; part = part.prev) {
											game.bossUnit.offsetX = Math.min(game.bossUnit.offsetX, part.offsetX);
											game.bossUnit.offsetY = Math.min(game.bossUnit.offsetY, part.offsetY +
											34);
											game.bossParts++;
										}
									}
									// Each released boss part is linked from its chain node by
									// matching x and y; the match on offsetY − 34 holds when
									// unitSizes[8][1] is 34, since only the live copy had the unit
									// height added at release.
									if (game.enemyHead.kind == 8) {
										GridUnit part;
										for (part = game.bossUnit.prev; part != null; part = part.prev) {
											if (part.offsetX == game.enemyHead.offsetX &&
											part.offsetY == game.enemyHead.offsetY - 34) {
												part.next = game.enemyHead;
												break;
											}
										}
									}
								}
								// eventIndex only advances on a release, so with a sorted list the
								// next scan resumes at the first entry still waiting.
								game.eventIndex++;
							} else if (!firstTick) {
								break;
							}
						}

						// Pickup rows hold kind, map column and map row; the kind goes into width
						// and the node sits at column × 34, (row + 1) × 34, so column 3, row 10
						// lands at 102, 374.
						for (int up = game.pickupIndex; up < game.pickupList.length; up++) {
							if (game.pickupList[up][2] <= game.mapRow) {
								game.loopNode = new GridNode(game, game.pickupList[up][1] * 34, (game.pickupList[up][2] + 1) * 34, game.pickupList[up][0], 0, 0);
								game.loopNode.prev = game.pickupHead;
								game.pickupHead = game.loopNode;
								if (game.pickupHead.prev != null) {
									game.pickupHead.prev.next = game.pickupHead;
								}
								game.pickupIndex++;
							} else if (!firstTick) {
								break;
							}
						}

						// Decoration rows hold kind, column and row;
						// decorationClips[levelIndex][kind] gives a width used to centre it in its
						// cell and a y offset. Column 2 with a 20-pixel clip gives x = 68 + 17 −
						// 10 = 75, and the kind is kept in depth.
						for (int wv = game.decorationIndex; wv < game.decorationList.length; wv++) {
							if (game.decorationList[wv][2] <= game.mapRow) {
								game.loopNode = new GridNode(game, (game.decorationList[wv][1] * 34) + 17 - (game.decorationClips[game.levelIndex][game.decorationList[wv][0]][0] >> 1), game.decorationList[wv][2] * 34 + game.decorationClips[game.levelIndex][game.decorationList[wv][0]][1], 0, 0, game.decorationList[wv][0]);
								game.loopNode.prev = game.decorationHead;
								game.decorationHead = game.loopNode;
								if (game.decorationHead.prev != null) {
									game.decorationHead.prev.next = game.decorationHead;
								}
								game.decorationIndex++;
							} else if (!firstTick) {
								break;
							}
						}

					}
					// Cleared after the first update whether or not a release scan ran, so later
					// scans always stop at the first entry not yet due.
					if (firstTick) {
						firstTick = false;
					}
					if (game.bossUnit != null) {
						// energy is the boss total: anchor hit points plus those of every linked
						// live part. An unlinked chain node resets the running total to 1000 and
						// clears linked, which freezes the pattern and movement until every part
						// is released.
						game.energy = game.bossUnit.hitPoints;
						boolean linked = true;
						game.loopUnit = game.bossUnit.prev;

						while (game.loopUnit != null) {
							if (game.loopUnit.next == null) {
								game.energy = 1000;
								linked = false;
							} else {
								game.energy += game.loopUnit.next.hitPoints;
							}
							game.loopUnit = game.loopUnit.prev;
						}

						// Once the boss bottom is on screen it scrolls with the view (velY 4);
						// timer -1 means it has not appeared yet, and 0 starts the pattern.
						if (game.scrollY - 34 + game.getHeight() + game.hudBar.getHeight() > game.bossUnit.offsetY +
						game.bossImage.getHeight()) {
							game.bossUnit.velY = 4;
							if (game.bossUnit.timer == -1) {
								game.bossUnit.timer = 0;
							}
						}

						// Boss movement pattern, one state per timer value
						game.bossUnit.velX = 0;
						// bossPattern bits choose the pattern: bit 1 adds sideways sweeps, bit 2
						// up/down moves, and bit 4 the charge states 4 and 5.
						if (linked && game.bossExplosionTimer == 0 && game.bossPattern > 0) {
							// State 0 sweeps right 1 px per frame until the right edge would reach
							// x 238, then goes to 1; without bit 1 it jumps to 5 when bit 4 is
							// set, else to 1.
							if (game.bossUnit.timer == 0) {
								if ((game.bossPattern & 1) > 0) {
									game.bossUnit.velX = 1;
									if (game.bossUnit.offsetX + game.bossImage.getWidth() + game.bossUnit.velX >= 238) {
										game.bossUnit.timer = 1;
									}
								} else if ((game.bossPattern & 4) > 0) {
									game.bossUnit.timer = 5;
								} else {
									game.bossUnit.timer = 1;
								}
							} else if (game.bossUnit.timer == 1) {
								// State 1 with bit 2: velY 3 is one less than the scroll, so the
								// boss climbs 1 px per frame on screen until offsetY + 3 is at
								// most scrollY + 17 + boss height, then goes to 2.
								if ((game.bossPattern & 2) > 0) {
									game.bossUnit.velY = 3;
									if (game.scrollY + 17 + game.bossImage.getHeight() >= game.bossUnit.offsetY + game.bossUnit.velY) {
										game.bossUnit.timer = 2;
									}
								} else {
									game.bossUnit.timer = 2;
								}
							} else if (game.bossUnit.timer == 2) {
								// State 2 sweeps left 1 px per frame until x would reach 0, then
								// goes to 3.
								if ((game.bossPattern & 1) > 0) {
									game.bossUnit.velX = -1;
									if (game.bossUnit.offsetX + game.bossUnit.velX <= 0) {
										game.bossUnit.timer = 3;
									}
								} else {
									game.bossUnit.timer = 3;
								}
							} else if (game.bossUnit.timer == 3) {
								// State 3 with bit 2: velY 5 sinks the boss 1 px per frame on
								// screen until its bottom meets the same lower-edge test used for
								// visibility, then the cycle returns to 0.
								if ((game.bossPattern & 2) > 0) {
									game.bossUnit.velY = 5;
									if (game.scrollY - 34 + game.getHeight() + game.hudBar.getHeight() <= game.bossUnit.offsetY +
									game.bossImage.getHeight() + game.bossUnit.velY) {
										game.bossUnit.timer = 0;
									}
								} else {
									game.bossUnit.timer = 0;
								}
							} else if (game.bossUnit.timer == 4) {
								game.bossUnit.velY = -4;
								if (game.scrollY - 34 + game.getHeight() + game.hudBar.getHeight() > game.bossUnit.offsetY +
								game.bossImage.getHeight()) {
									game.bossUnit.timer = 5;
									game.loopUnit = game.enemyHead;

									while (game.loopUnit != null) {
										if (game.loopUnit.kind == 8) {
											game.loopUnit.timer = -1;
										}
										game.loopUnit = game.loopUnit.prev;
									}

								}
							} else if (game.bossUnit.timer == 5) {
								game.bossUnit.velY = 6;
								if (game.scrollY + game.getHeight() + 68 <= game.bossUnit.offsetY + 2) {
									game.bossUnit.timer = 4;
									game.loopUnit = game.enemyHead;

									while (game.loopUnit != null) {
										if (game.loopUnit.kind == 8) {
											game.loopUnit.timer = 65535;
										}
										game.loopUnit = game.loopUnit.prev;
									}

								}
							}
						}
						// Movement is applied to the anchor, to each chain node and to the live
						// part each node points to, which is why it waits until every part is
						// linked.
						if (linked && (game.bossUnit.velY != 0 || game.bossUnit.velX != 0)) {
							game.bossUnit.offsetX += game.bossUnit.velX;
							game.bossUnit.offsetY += game.bossUnit.velY;
							game.loopUnit = game.bossUnit.prev;

							while (game.loopUnit != null) {
								game.loopUnit.offsetX += game.bossUnit.velX;
								game.loopUnit.offsetY += game.bossUnit.velY;
								game.loopUnit.next.offsetX += game.bossUnit.velX;
								game.loopUnit.next.offsetY += game.bossUnit.velY;
								game.loopUnit = game.loopUnit.prev;
							}

						}
						// A dead boss starts a 40-frame explosion phase in bossExplosionTimer;
						// parts stop firing and the boss's homing shots are cleared.
						if (game.energy < 1 && game.bossExplosionTimer == 0) {
							game.bossUnit.velY = 0;
							game.bossExplosionTimer = 40;
							game.loopUnit = game.bossUnit.prev;

							while (game.loopUnit != null) {
								// Clearing every flag on the live parts removes their fire bits
								// (mask 1097), so their timers no longer produce shots.
								game.loopUnit.next.flags = 0;
								game.loopUnit = game.loopUnit.prev;
							}

							game.loopNode = game.enemyShotHead;

							while (game.loopNode != null) {
								game.loopNode.y = -35;
								game.loopNode = game.loopNode.prev;
							}

						}
						// The 40-frame countdown spawns one random explosion on each of the 39
						// frames that leave it above 0; the frame it reaches 0 runs the final
						// burst below instead.
						if (game.bossExplosionTimer > 0) {
							game.bossExplosionTimer--;
							if (game.bossExplosionTimer > 0) {
								game.loopUnit = game.bossUnit.prev;
								// Pick a random chain node for each explosion; bossParts equals
								// the chain length, and randomInt is assumed to return less than
								// its argument so the walk ends on a real node.
								int skip = game.randomInt(game.bossParts);

								while (skip > 0) {
									game.loopUnit = game.loopUnit.prev;
									skip--;
								}
								// An explosion node keeps its remaining life in width; 5 is
								// decremented the same frame and the node is unlinked once it goes
								// below 0, so it is painted on five frames.
								game.loopNode = new GridNode(game, game.loopUnit.offsetX + game.randomInt(34), game.loopUnit.offsetY + game.randomInt(34) + 17, 5, 0, 0);
								game.loopNode.prev = game.explosionHead;
								game.explosionHead = game.loopNode;
								if (game.explosionHead.prev != null)
									game.explosionHead.prev.next = game.explosionHead;
							}
						}
						// After the phase ends every part bursts and is moved above the view for
						// removal; the 1000 bonus is skipped while the plane is down.
						if (game.bossExplosionTimer < 1 && game.energy < 1) {
							game.loopUnit = game.bossUnit.prev;

							while (game.loopUnit != null) {
								game.loopNode = new GridNode(game, game.loopUnit.offsetX + 17, game.loopUnit.offsetY + 17, 5, 0, 0);

								game.loopNode.prev = game.explosionHead;
								game.explosionHead = game.loopNode;
								if (game.explosionHead.prev != null)
									game.explosionHead.prev.next = game.explosionHead;

								// Parking each live part at y −35 lets the enemy pruning pass
								// unlink it.
								game.loopUnit.next.offsetY = -35;
								game.loopUnit = game.loopUnit.prev;
							}

							if (!game.playerDown)
								game.score += 1000;

							// Dropping the anchor ends all boss handling; fireCooldown 2 is
							// decremented later this frame, so the next volley waits until the
							// following frame.
							game.bossUnit = null;
							game.fireCooldown = 2;

						}
					}
					// Towers: count down the fire timer, fire when it runs out, then move and pick
					// a facing.
					game.loopUnit = game.towerHead;

					while (game.loopUnit != null) {
						game.loopUnit.timer--;
						if (game.loopUnit.timer <= 0) {
							// Reload is 5 plus two random terms from reloadRange, so a higher
							// reloadRange gives slower fire on average; type 11 fires 5 frames
							// sooner.
							game.loopUnit.timer = 5 + game.randomInt(game.reloadRange) + game.randomInt(game.reloadRange);
							// With reloadRange 10 the timer lands in 5..23, and type 11 shifts
							// that to 0..18; a 0 fires again on the very next frame.
							if (game.loopUnit.kind == 11)
								game.loopUnit.timer -= 5;
							// 1097 is the union of the fire bits 1, 8, 64 and 1024; bit 1 alone
							// leaves the default straight shot, dx 0 and dy −1.
							if ((game.loopUnit.flags & 1097) > 0) {
								int shotY = game.loopUnit.offsetY;
								// Type 11 fires from 25 px above or below its anchor, chosen at
								// random per shot.
								if (game.loopUnit.kind == 11) {
									if (game.randomInt(2) == 0) {
										shotY += 25;
									} else {
										shotY -= 25;
									}
								}
								// dy −1 in world terms is 5 px per frame up the screen, since the
								// view gains 4.
								int dx = 0;
								int dy = -1;
								if ((game.loopUnit.flags & 8) > 0) {
									int distX = game.playerX - game.loopUnit.offsetX;
									int distY = game.playerY - shotY;
									// Aimed shot: about 5 px per frame toward the player in screen
									// terms, plus 4 to ride the scroll. For distX 30, distY 40 the
									// distance is 50, steps 10, so dx 3 and dy 4 + 4 = 8.
									int steps = isqrt(distX * distX + distY * distY) / 5;
									if (steps > 0) {
										dx = distX / steps;
										dy = 4 + distY / steps;
										if (dx == 0 && dy == 0)
											dy = -1;
									}
								} else if ((game.loopUnit.flags & 1024) > 0) {
									int distX = game.playerX - game.loopUnit.offsetX;
									int distY = game.playerY - shotY;
									int steps = isqrt(distX * distX + distY * distY) / 5;
									if (steps > 0) {
										dx = distX / steps;
										dy = distY / steps;
										if (dx == 0 && dy == 0)
											dy = -2;
									}
								} else if ((game.loopUnit.flags & 64) > 0) {
									// Random spray: rx and ry in −9..9 give a direction scaled to
									// about 3 px per frame, e.g. rx 6, ry −8: length 10, steps 3,
									// dx 2, dy −2. With rx 0 and ry 0 or −1 the default straight
									// shot is kept.
									int rx = game.randomInt(19) - 9;
									int ry = game.randomInt(19) - 9;
									int steps = isqrt(rx * rx + ry * ry) / 3;
									if (steps > 0 && (rx != 0 || ry != 0 && ry != -1)) {
										dx = rx / steps;
										dy = ry / steps;
									}
									// turretFrame starts at 4 and moves by 1 for the horizontal
									// and 3 for the vertical component, giving values 0..8 laid
									// out as a 3 × 3 grid index.
									game.loopUnit.turretFrame = 4;
									if (dx > -1) {
										if (Math.abs(dy - 4) /
										Math.max(dx << 1, 1) < 1) {
											game.loopUnit.turretFrame++;
										}
									} else if (Math.abs(dy - 4) /
									Math.max(dx << 1, 1) > -1) {
										game.loopUnit.turretFrame--;
									}
									if (dy - 4 > -1) {
										if (Math.abs(dx) /
										Math.max(dy - 4 << 1, 1) < 1)
											game.loopUnit.turretFrame -= 3;
									} else if (Math.abs(dx) /
									Math.max(dy - 4 << 1, 1) > -1) {
										game.loopUnit.turretFrame += 3;
									}
								}
								// dx 0 with dy 4 would hold still on screen, so dy is nudged to 3.
								if (dx == 0 && dy == 4)
									dy--;
								// Shots start at the unit's horizontal centre, half its height
								// above its bottom edge; depth keeps only the 512 burst and 1024
								// homing bits.
								game.loopNode = new GridNode(game, game.loopUnit.offsetX + (game.unitSizes[game.loopUnit.kind][0] >> 1),
								shotY - (game.unitSizes[game.loopUnit.kind][1] >> 1), dx, dy, game.loopUnit.flags & 1536);
								game.loopNode.prev = game.towerShotHead;
								game.towerShotHead = game.loopNode;
								if (game.towerShotHead.prev != null)
									game.towerShotHead.prev.next = game.towerShotHead;
							}
						}
						// Vertical motion: flag 2 advances 2 px per frame, flag 4 holds still in
						// world terms, flag 128 climbs 1 px every other frame, and any other tower
						// drifts at the ground rate of 1 or 2 px.
						if ((game.loopUnit.flags & 2) > 0) {
							game.loopUnit.offsetY++;
							game.loopUnit.offsetY++;
						} else if ((game.loopUnit.flags & 4) <= 0) if ((game.loopUnit.flags & 128) > 0) {
							if (i % 2 == 0)
								game.loopUnit.offsetY--;
						} else {
							game.loopUnit.offsetY++;
							if (i % 3 == 0 || i % 17 == 7)
								game.loopUnit.offsetY++;
						}
						// Flag 16 moves sideways at 3 px per frame, starting toward the far side:
						// an x of 119 or less goes right, anything larger goes left.
						if ((game.loopUnit.flags & 16) > 0) {
							if (game.loopUnit.velX == 0)
								game.loopUnit.velX = game.loopUnit.offsetX > 119 ? -3 : 3;
							game.loopUnit.offsetX += game.loopUnit.velX;
						} else if ((game.loopUnit.flags & 32) > 0) {
							if (game.loopUnit.velX == 0 && (game.loopUnit.offsetX < 68 || game.loopUnit.offsetX > 170))
								game.loopUnit.velX = game.loopUnit.offsetX > 119 ? -3 : 3;
							else
								game.loopUnit.velX = 0;
							game.loopUnit.offsetX += game.loopUnit.velX;
						}
						// 1032 is the aimed and homing bits (8 | 1024): such towers turn to face
						// the player each frame, using the same 3 × 3 frame rule as the spray shot
						// but with the player offset.
						if ((game.loopUnit.flags & 1032) > 0) {
							// Pick the sprite facing the player
							game.loopUnit.turretFrame = 4;
							if (game.playerX - game.loopUnit.offsetX > -1) {
								if (Math.abs(game.playerY -
								game.loopUnit.offsetY) /
								Math.max(game.playerX - game.loopUnit.offsetX << 1, 1) < 1)
									game.loopUnit.turretFrame++;
							} else if (Math.abs(game.playerY -
							game.loopUnit.offsetY) /
							Math.max(game.playerX - game.loopUnit.offsetX << 1, 1) > -1)
								game.loopUnit.turretFrame--;
							if (game.playerY - game.loopUnit.offsetY > -1) {
								if (Math.abs(game.playerX -
								game.loopUnit.offsetX) /
								Math.max(game.playerY - game.loopUnit.offsetY << 1, 1) < 1)
									game.loopUnit.turretFrame -= 3;
							} else if (Math.abs(game.playerX -
							game.loopUnit.offsetX) /
							Math.max(game.playerY - game.loopUnit.offsetY << 1, 1) > -1)
								game.loopUnit.turretFrame += 3;
						}
						game.loopUnit = game.loopUnit.prev;
					}
					// Enemies: the same fire timer as towers without the type 11 adjustment, then
					// movement and dir.
					game.loopUnit = game.enemyHead;
					while (game.loopUnit != null) {
						game.loopUnit.timer--;
						if (game.loopUnit.timer <= 0) {
							game.loopUnit.timer = 5 + game.randomInt(game.reloadRange) + game.randomInt(game.reloadRange);
							if ((game.loopUnit.flags & 1097) > 0) {
								int shotY = game.loopUnit.offsetY;
								int dx = 0;
								int dy = -1;
								// Aimed enemy shots are scaled to about 4 px per frame on screen
								// rather than 5, and a zero x speed with dy 0 or 1 is replaced by
								// dy −1.
								if ((game.loopUnit.flags & 8) > 0) {
									int distX = game.playerX - game.loopUnit.offsetX;
									int distY = game.playerY - shotY;
									int steps = isqrt(distX * distX + distY * distY) / 4;
									if (steps > 0) {
										dx = distX / steps;
										dy = 4 + distY / steps;
										if (dx == 0 && (dy == 0 || dy == 1))
											dy = -1;
									}
								} else if ((game.loopUnit.flags & 64) > 0) {
									int rx = game.randomInt(19) - 9;
									int ry = game.randomInt(19) - 9;
									int steps = isqrt(rx * rx + ry * ry) / 3;
									if (steps > 0 && (rx != 0 || ry != 0 && ry != -3)) {
										dx = rx / steps;
										dy = ry / steps;
									}
								} else if ((game.loopUnit.flags & 1024) > 0) {
									int distX = game.playerX - game.loopUnit.offsetX;
									int distY = game.playerY - shotY;
									int steps = isqrt(distX * distX + distY * distY) / 5;
									if (steps > 0) {
										dx = distX / steps;
										dy = distY / steps;
										if (dx == 0 && dy == 0)
											dy = -2;
									}
								}
								if (dx == 0 && dy == 4)
									dy--;
								// Enemy shots keep only the homing bit in depth, and only the
								// tower-shot list is checked for the 512 burst, so they never
								// split into four.
								game.loopNode = new GridNode(game, game.loopUnit.offsetX + (game.unitSizes[game.loopUnit.kind][0] >> 1), shotY - (game.unitSizes[game.loopUnit.kind][1] >> 1), dx, dy, game.loopUnit.flags & 1024);

								game.loopNode.prev = game.enemyShotHead;
								game.enemyShotHead = game.loopNode;
								if (game.enemyShotHead.prev != null)
									game.enemyShotHead.prev.next = game.enemyShotHead;
							}
						}
						// Vertical motion in world terms, where the view gains 4 per frame: flag
						// 256 units drift at the ground rate, flag 2 units stay put, flag 4 units
						// dive at the player, flag 128 units move back 4, boss parts are left to
						// the boss pass, and the rest move back 1.
						if ((game.loopUnit.flags & 256) > 0) {
							game.loopUnit.offsetY++;
							if (i % 3 == 0 || i % 17 == 7)
								game.loopUnit.offsetY++;
						} else
						if ((game.loopUnit.flags & 2) <= 0)
							if ((game.loopUnit.flags & 4) > 0) {
								// Divers re-aim every tenth frame at about 6 px per frame on
								// screen and keep that velocity in between; with zero steps they
								// use velY −2. The +4 adds the scroll on top.
								if (game.aimTimer == 0) {
									int distX = game.playerX - game.loopUnit.offsetX;
									int distY = game.playerY - game.loopUnit.offsetY;
									int steps = isqrt(distX * distX + distY * distY) / 6;
									if (steps > 0) {
										game.loopUnit.velX = distX / steps;
										game.loopUnit.velY = distY / steps;
									} else {
										game.loopUnit.velX = 0;
										game.loopUnit.velY = -2;
									}
								}
								game.loopUnit.offsetX += game.loopUnit.velX;
								game.loopUnit.offsetY += game.loopUnit.velY + 4;
							} else if ((game.loopUnit.flags & 128) > 0)
								game.loopUnit.offsetY -= 4;
							else if (game.loopUnit.kind != 8)
								game.loopUnit.offsetY--;
						// Flag 16 bounces at 4 px per frame between x 3 and a right limit of
						// min(width − half the unit width, 235 − unit width), starting in a random
						// direction when velX is 0.
						if ((game.loopUnit.flags & 16) > 0) {
							if (game.loopUnit.offsetX < 3)
								game.loopUnit.velX = 4;
							if (game.loopUnit.offsetX > Math.min(game.getWidth() - (game.unitSizes[game.loopUnit.kind][0] >> 1),
							235 - game.unitSizes[game.loopUnit.kind][0]))
								game.loopUnit.velX = -4;
							if (game.loopUnit.velX == 0)
								game.loopUnit.velX = game.randomInt(2) == 0 ? 4 : -4;
							game.loopUnit.offsetX += game.loopUnit.velX;
						} else
						if ((game.loopUnit.flags & 32) > 0) {
							// For flag 32, velY stores the start x and its sign flips every
							// frame, so the pull toward the start is applied every other frame,
							// giving a swinging motion.
							if (game.loopUnit.velY == 0) {
								game.loopUnit.velY = game.loopUnit.offsetX;
								// On the first frame the start x goes into velY, and velX becomes
								// −5 when x is left of min((width − unit width) / 2, (238 − unit
								// width) / 2), +5 otherwise.
								if (game.loopUnit.offsetX < Math.min(game.getWidth() - game.unitSizes[game.loopUnit.kind][0] >> 1,
								238 - game.unitSizes[game.loopUnit.kind][0] >> 1))
									game.loopUnit.velX = -5;
								else
									game.loopUnit.velX = 5;
							} else {
								game.loopUnit.velY *= -1;
								if (game.loopUnit.velY > -1)
									if (game.loopUnit.velY < game.loopUnit.offsetX)
										game.loopUnit.velX--;
									else
									if (game.loopUnit.velY > game.loopUnit.offsetX)
										game.loopUnit.velX++;
							}
							game.loopUnit.offsetX += game.loopUnit.velX;
						}
						// dir records the horizontal heading: 2 moving right, 1 still, 0 moving
						// left.
						if (game.loopUnit.velX > 0) {
							game.loopUnit.dir = 2;
						} else
						if (game.loopUnit.velX == 0) {
							game.loopUnit.dir = 1;
						} else {
							game.loopUnit.dir = 0;
						}
						game.loopUnit = game.loopUnit.prev;
					}

					// Firing sets the cooldown to 3, and this decrement runs before the check, so
					// volleys leave every third frame.
					if (game.fireCooldown > 0) {
						game.fireCooldown--;
					}

					// 34 * 34: squared distance for a touch
					int hitRadiusSq = 1156;
					if (!game.playerDown) {
						// Volleys need at least one live enemy; during a boss explosion they also
						// need scrollY below the map height in pixels.
						if (game.fireCooldown == 0 && game.enemyHead != null && (game.bossExplosionTimer == 0 || game.scrollY < game.rowCount *
										34)) {
							game.fireCooldown = 3;

							// spawnOffsets[weaponType] is a flat list of triples (dx, dy, x offset
							// from the plane centre), one shot per triple; each shot carries the
							// current shotCount in depth as its damage.
							for (int k = 0; k < game.spawnOffsets[game.weaponType].length; k += 3) {
								game.loopNode = new GridNode(game, game.playerX + 17 + game.spawnOffsets[game.weaponType][k +
										2], game.playerY - 4, game.spawnOffsets[game.weaponType][k], game.spawnOffsets[game.weaponType][k + 1], game.shotCount);

								game.loopNode.prev = game.shotHead;
								game.shotHead = game.loopNode;
								if (game.shotHead.prev != null) {
									game.shotHead.prev.next = game.shotHead;
								}
							}
						}

						game.loopNode = game.pickupHead;
						while (game.loopNode != null) {
							// Pickup test: first a box 34 px each side of the pickup point, then a
							// circle of radius 34 between the plane and pickup positions; width
							// holds the pickup kind.
							if (game.playerX >= game.loopNode.x - 34 && game.playerX <= game.loopNode.x + 34 && game.playerY >= game.loopNode.y - 34 && game.playerY <= game.loopNode.y + 34) {
								int dx = game.playerX - game.loopNode.x;
								int dy = game.playerY - game.loopNode.y;
								if (dx * dx + dy * dy < hitRadiusSq) {
									game.flashBlue = true;
									game.score += 25;
									game.playSound(game.hiNotePlayer);
									// Kind 4 heals 10, capped at 100.
									if (game.loopNode.width == 4) {
										game.health = Math.min(100, game.health + 10);
									} else
									if (game.loopNode.width == 6) {
										// Kind 6 hits every enemy for 5 with an explosion at its
										// centre and parks those left with no hit points, except
										// boss parts.
										game.loopUnit = game.enemyHead;
										while (game.loopUnit != null) {
											GridNode explosion = new GridNode(game, game.loopUnit.offsetX + (game.unitSizes[game.loopUnit.kind][0] >> 1), game.loopUnit.offsetY - (game.unitSizes[game.loopUnit.kind][1] >> 1), 5, 0, 0);
											explosion.prev = game.explosionHead;
											game.explosionHead = explosion;
											if (game.explosionHead.prev != null) {
												game.explosionHead.prev.next = game.explosionHead;
											}
											game.loopUnit.hitPoints -= 5;
											if (game.loopUnit.hitPoints < 1 && game.loopUnit.kind != 8) {
												game.loopUnit.offsetY = -34;
											}
											game.loopUnit = game.loopUnit.prev;
										}
										game.clearPending = true;
									} else
									if (game.loopNode.width == 1) {
										// Kinds 1, 2 and 3 select weapon 0, 1 or 2: taking the
										// current weapon again adds a shot, and switching to a
										// different one restarts at 2 shots.
										if (game.weaponType == 0) {
											game.shotCount++;
										} else {
											game.shotCount = 2;
										}
										game.weaponType = 0;
									} else
									if (game.loopNode.width == 2) {
										if (game.weaponType == 1) {
											game.shotCount++;
										} else {
											game.shotCount = 2;
										}
										game.weaponType = 1;
									} else
									if (game.loopNode.width == 3) {
										if (game.weaponType == 2) {
											game.shotCount++;
										} else {
											game.shotCount = 2;
										}
										game.weaponType = 2;
									} else
									if (game.loopNode.width == 0) {
										// Kind 0 adds a shot to whatever weapon is held and
										// flashes an explosion on the plane.
										game.shotCount++;
										GridNode explosion = new GridNode(game, game.playerX + 17, game.playerY - 17, 5, 0, 0);
										explosion.prev = game.explosionHead;
										game.explosionHead = explosion;
										if (game.explosionHead.prev != null) {
											game.explosionHead.prev.next = game.explosionHead;
										}
									} else
									if (game.loopNode.width == 5 && game.shieldTimer >= 0) {
										game.shieldTimer = 100;
									} else
									if (game.loopNode.width == 7) {
										// Kind 7 adds 5 spread bombs; kinds 8 and 9 switch between
										// fast and drifting bombs, each clearing the other.
										game.spreadCount += 5;
									} else
									if (game.loopNode.width == 8) {
										game.fastBombs = true;
										game.driftingBombs = false;
									} else
									if (game.loopNode.width == 9) {
										game.driftingBombs = true;
										game.fastBombs = false;
									} else
									if (game.loopNode.width == 10) {
										// Kind 10 brings the drone in at the player's x and the
										// view top when it was off, and in every case restores it
										// to 100 health.
										if (!game.droneOn) {
											game.droneX = game.playerX;
											game.droneY = game.scrollY;
										}
										game.droneOn = true;
										game.droneHealth = 100;
									}
									// Collected pickups go to y −35 so the pickup pruning pass
									// removes them.
									game.loopNode.y = -35;
								}
							}
							game.loopNode = game.loopNode.prev;
						}
					}
					// Smart bomb: an explosion on every 34-pixel cell of every enemy and 5 damage
					// each; as with kind 6, units at 0 or less are parked at −34 unless they are
					// boss parts.
					if (game.smartBombRequested) {
						game.smartBombRequested = false;
						game.loopUnit = game.enemyHead;
						while (game.loopUnit != null) {
							for (int cx = 0; cx < game.unitSizes[game.loopUnit.kind][0] / 34; cx++) {
								for (int cy = 0; cy < game.unitSizes[game.loopUnit.kind][1] / 34; cy++) {
									GridNode explosion = new GridNode(game, game.loopUnit.offsetX + cx * 34 + 17, game.loopUnit.offsetY - cy * 34 - 17, 5, 0, 0);
									explosion.prev = game.explosionHead;
									game.explosionHead = explosion;
									if (game.explosionHead.prev != null) {
										game.explosionHead.prev.next = game.explosionHead;
									}
								}
							}
							game.loopUnit.hitPoints -= 5;
							if (game.loopUnit.hitPoints < 1 && game.loopUnit.kind != 8) {
								game.loopUnit.offsetY = -34;
							}
							game.loopUnit = game.loopUnit.prev;
						}
						game.clearPending = true;
					}

					// Shot against enemy: a shot hits when it lies inside the unit's box, x
					// offsetX..offsetX + width and y offsetY − height..offsetY; boss parts stay
					// hittable after their hit points run out, so the boss total keeps falling.
					game.loopNode = game.shotHead;
					while (game.loopNode != null) {
						game.loopUnit = game.enemyHead;
						while (game.loopUnit != null) {
							if (game.loopNode.y < (1 << 30) - 1 && (game.loopUnit.hitPoints > 0 || game.loopUnit.kind == 8) && game.loopNode.x >= game.loopUnit.offsetX &&
							game.loopNode.y <= game.loopUnit.offsetY &&
							game.loopNode.x <= game.loopUnit.offsetX + game.unitSizes[game.loopUnit.kind][0] &&
							game.loopNode.y >= game.loopUnit.offsetY - game.unitSizes[game.loopUnit.kind][1]) {
								// Each hit scores 1, except on flag 256 units.
								if ((game.loopUnit.flags & 256) == 0) {
									game.score++;
								}
								GridNode explosion = new GridNode(game, game.loopNode.x, game.loopNode.y, 5, 0, 0);
								explosion.prev = game.explosionHead;
								game.explosionHead = explosion;
								if (game.explosionHead.prev != null) {
									game.explosionHead.prev.next = game.explosionHead;
								}
								// Damage equals the shotCount the shot was fired with; a kill
								// scores 100 × (difficulty + 1), e.g. 300 at difficulty 2, and
								// bursts one explosion per 34-pixel cell.
								game.loopUnit.hitPoints -= game.loopNode.depth;
								if (game.loopUnit.hitPoints < 1 && game.loopUnit.kind != 8) {
									game.score += 100 * (game.difficulty + 1);
									for (int cx = 0; cx < game.unitSizes[game.loopUnit.kind][0] / 34; cx++) {
										for (int cy = 0; cy < game.unitSizes[game.loopUnit.kind][1] / 34; cy++) {
											GridNode debris = new GridNode(game, game.loopUnit.offsetX + cx * 34 + 17, game.loopUnit.offsetY - cy * 34 - 17, 5, 0, 0);
											debris.prev = game.explosionHead;
											game.explosionHead = debris;
											if (game.explosionHead.prev != null) {
												game.explosionHead.prev.next = game.explosionHead;
											}
										}
									}
									game.loopUnit.offsetY = -35;
								}
								// Spent shot is parked off the map
								game.loopNode.y = (1 << 30) - 1;

								// After a hit, move to the next shot and restart the enemy scan at
								// the head enemy; at the end of the list break so the outer step is
								// not taken from a null node.
								if (game.loopNode.prev == null) {
									break;
								}
								game.loopNode = game.loopNode.prev;
								game.loopUnit = game.enemyHead;
								continue;
							}
							game.loopUnit = game.loopUnit.prev;
						}
						game.loopNode = game.loopNode.prev;
					}

					// Bomb detonation: a bomb whose fuse byte has run out destroys every tower
					// within reach of its centre.
					game.loopNode = game.bombHead;
					while (game.loopNode != null) {
						if ((game.loopNode.width & 255) <= 0) {
							game.loopUnit = game.towerHead;
							while (game.loopUnit != null) {
								if (game.loopNode.x + game.bombImage.getHeight() / 2 >= game.loopUnit.offsetX - 17 &&
								game.loopNode.x + game.bombImage.getHeight() / 2 <= game.loopUnit.offsetX + game.unitSizes[game.loopUnit.kind][0] + 17 &&
								game.loopNode.y - (game.bombImage.getHeight() >> 1) >= game.loopUnit.offsetY - game.unitSizes[game.loopUnit.kind][1] - 17 &&
								game.loopNode.y - (game.bombImage.getHeight() >> 1) <= game.loopUnit.offsetY + 17) {
									// reach is half of 34 plus the larger tower side: a 34 × 68
									// tower gives max(34, 51) = 51, compared against the squared
									// distance between bomb and tower centres.
									int dx = (game.loopNode.x + (game.bombImage.getHeight() >> 1)) - (game.loopUnit.offsetX + (game.unitSizes[game.loopUnit.kind][0] >> 1));
									int dy = (game.loopNode.y - (game.bombImage.getHeight() >> 1)) - (game.loopUnit.offsetY - (game.unitSizes[game.loopUnit.kind][1] >> 1));
									int reach = Math.max(34 + game.unitSizes[game.loopUnit.kind][0] >> 1, 34 + game.unitSizes[game.loopUnit.kind][1] >> 1);
									if (dx * dx + dy * dy < reach * reach) {
										game.loopUnit.hitPoints = 0;
										game.score += 100 * (game.difficulty + 1);
										game.vibrate(50, 100, false);
										// Each 34-pixel cell gets a ground explosion and a wreck
										// copying the tower's kind and position, so a multi-cell
										// tower leaves several wrecks at the same spot.
										for (int cx = 0; cx < game.unitSizes[game.loopUnit.kind][0] / 34; cx++) {
											for (int cy = 0; cy < game.unitSizes[game.loopUnit.kind][1] / 34; cy++) {
												GridNode debris = new GridNode(game, game.loopUnit.offsetX + cx * 34 + 17, game.loopUnit.offsetY - cy * 34 - 17, 5, 0, 0);
												debris.prev = game.groundExplosionHead;
												game.groundExplosionHead = debris;
												if (game.groundExplosionHead.prev != null) {
													game.groundExplosionHead.prev.next = game.groundExplosionHead;
												}
												GridUnit wreck = new GridUnit(game, new short[] {0, 0, 0, 0});
												wreck.kind = game.loopUnit.kind;
												wreck.offsetX = game.loopUnit.offsetX;
												wreck.offsetY = game.loopUnit.offsetY;
												wreck.prev = game.wreckHead;
												game.wreckHead = wreck;
												if (game.wreckHead.prev != null) {
													game.wreckHead.prev.next = game.wreckHead;
												}
											}
										}
										game.loopUnit.offsetY = -35;
									}
								}
								game.loopUnit = game.loopUnit.prev;
							}

							// Follow-up blast placed 17 px lower: width + 257 adds one generation
							// in the high byte and a 1-frame fuse. A plain bomb goes from
							// generation 0 to 1 to 2 and stops, three blasts on successive frames;
							// depth bit 128 keeps spawning one per frame without the generation
							// limit.
							if (game.loopNode.width >> 8 < 2 || (game.loopNode.depth & 128) != 0) {
								GridNode spread = new GridNode(game, game.loopNode.x, game.loopNode.y + 17, game.loopNode.width + 257, game.loopNode.height, game.loopNode.depth);
								spread.prev = game.bombHead;
								game.bombHead = spread;
								if (game.bombHead.prev != null) {
									game.bombHead.prev.next = game.bombHead;
								}
							}
						}
						game.loopNode = game.loopNode.prev;
					}

					// Flag 256 units stop bombs: the fuse byte and the low three depth bits are
					// cleared, the bomb is set on the unit's top edge, and a follow-up is spawned
					// while the generation is below 2. The zeroed fuse makes the bomb pruning pass
					// remove it with a ground explosion this frame.
					game.loopNode = game.bombHead;
					while (game.loopNode != null) {
						game.loopUnit = game.enemyHead;
						while (game.loopUnit != null) {
							if ((game.loopUnit.flags & 256) > 0 && game.loopNode.x + game.bombImage.getHeight() / 2 >= game.loopUnit.offsetX - 17 && game.loopNode.x +
							game.bombImage.getHeight() / 2 <= game.loopUnit.offsetX + game.unitSizes[game.loopUnit.kind][0] + 17 && game.loopNode.y >= game.loopUnit.offsetY -
							game.unitSizes[game.loopUnit.kind][1] && game.loopNode.y - (game.bombImage.getHeight() >> 1) <= game.loopUnit.offsetY + 17) {
								game.loopNode.width -= game.loopNode.width & 255;
								game.loopNode.depth -= game.loopNode.depth & 7;
								game.loopNode.y = game.loopUnit.offsetY - game.unitSizes[game.loopUnit.kind][1];
								if (game.loopNode.width >> 8 < 2) {
									GridNode spread = new GridNode(game, game.loopNode.x, game.loopNode.y + 17, game.loopNode.width + 257, game.loopNode.height, game.loopNode.depth);
									spread.prev = game.bombHead;
									game.bombHead = spread;
									if (game.bombHead.prev != null) {
										game.bombHead.prev.next = game.bombHead;
									}
								}
							}
							game.loopUnit = game.loopUnit.prev;
						}
						game.loopNode = game.loopNode.prev;
					}
					// The drone rams enemies with the same box-then-circle test as the player, on
					// the distance between drone and unit anchor points, with reach 17 plus half
					// the larger unit side.
					if (game.droneOn && game.droneHealth > 0) {
						game.loopUnit = game.enemyHead;
						while (game.loopUnit != null) {
							if (game.droneX >= game.loopUnit.offsetX - 34 && game.droneX <= game.loopUnit.offsetX + game.unitSizes[game.loopUnit.kind][0] &&
							game.droneY >= game.loopUnit.offsetY - 34 && game.droneY <= game.loopUnit.offsetY + game.unitSizes[game.loopUnit.kind][1]) {
								int dx = game.droneX - game.loopUnit.offsetX;
								int dy = game.droneY - game.loopUnit.offsetY;
								int reach = Math.max(17 + (game.unitSizes[game.loopUnit.kind][0] >> 1), 17 + (game.unitSizes[game.loopUnit.kind][1] >> 1));
								if (dx * dx + dy * dy < reach * reach) {
									game.flashRed = true;
									// Drone damage grows with difficulty: 20 at difficulty 1, 30
									// at 2.
									game.droneHealth -= 20 + 10 * (game.difficulty - 1);
									game.playSound(game.loNotePlayer);
									game.vibrate(50, 100, false);
									// Enemies lose 20 from a ram only when no boss is active.
									if (game.bossUnit == null)
										game.loopUnit.hitPoints -= 20;
									if (game.loopUnit.hitPoints < 1 && game.loopUnit.kind != 8) {
										for (int cx = 0; cx < game.unitSizes[game.loopUnit.kind][0] / 34; cx++) {
											for (int cy = 0; cy < game.unitSizes[game.loopUnit.kind][1] / 34; cy++) {
												GridNode debris = new GridNode(game, game.loopUnit.offsetX + cx * 34 + 17, game.loopUnit.offsetY - cy * 34 - 17, 5, 0, 0);
												debris.prev = game.explosionHead;
												game.explosionHead = debris;
												if (game.explosionHead.prev != null) {
													game.explosionHead.prev.next = game.explosionHead;
												}
											}
										}
										game.loopUnit.offsetY = -35;
									}
								}
							}
							game.loopUnit = game.loopUnit.prev;
						}
					}
					// Player collisions run only while the plane is up: rams, enemy shots, tower
					// shots, then the drone and death checks.
					if (!game.playerDown) {
						game.loopUnit = game.enemyHead;
						while (game.loopUnit != null) {
							if (game.playerX >= game.loopUnit.offsetX - 34 && game.playerX <= game.loopUnit.offsetX + game.unitSizes[game.loopUnit.kind][0] &&
							game.playerY >= game.loopUnit.offsetY - 34 &&
							game.playerY <= game.loopUnit.offsetY + game.unitSizes[game.loopUnit.kind][1]) {
								int dx = game.playerX - game.loopUnit.offsetX;
								int dy = game.playerY - game.loopUnit.offsetY;
								int reach = Math.max(17 + (game.unitSizes[game.loopUnit.kind][0] >> 1), 17 + (game.unitSizes[game.loopUnit.kind][1] >> 1));
								if (dx * dx + dy * dy < reach * reach) {
									game.flashRed = true;
									// Ramming a unit scores 10, except flag 256 units.
									if ((game.loopUnit.flags & 256) == 0) {
										game.score += 10;
									}
									// A shieldTimer other than zero makes the player invulnerable.
									if (game.shieldTimer == 0) {
										// Contact damage grows with difficulty: 20 at 1, 40 at 3.
										game.health -= 20 + 10 * (game.difficulty - 1);
										game.playSound(game.loNotePlayer);
									}
									game.vibrate(50, 100, false);
									if (game.bossUnit == null) {
										game.loopUnit.hitPoints -= 20;
									}
									if (game.loopUnit.hitPoints < 1 && game.loopUnit.kind != 8) {
										for (int cx = 0; cx < game.unitSizes[game.loopUnit.kind][0] / 34; cx++)
											for (int cy = 0; cy < game.unitSizes[game.loopUnit.kind][1] / 34; cy++) {
												GridNode debris = new GridNode(game, game.loopUnit.offsetX + cx * 34 + 17, game.loopUnit.offsetY - cy * 34 - 17, 5, 0, 0);
												debris.prev = game.explosionHead;
												game.explosionHead = debris;
												if (game.explosionHead.prev != null) {
													game.explosionHead.prev.next = game.explosionHead;
												}
											}
										game.playSound(game.loNotePlayer);
										game.loopUnit.offsetY = -35;
									}
								}
							}
							game.loopUnit = game.loopUnit.prev;
						}
						// An enemy shot inside the drone's 34-pixel box above droneY is consumed
						// and costs the drone 10 + 5 × (difficulty − 1) health.
						if (game.droneOn && game.droneHealth > 0) {
							game.loopNode = game.enemyShotHead;
							while (game.loopNode != null) {
								if (game.loopNode.x >= game.droneX && game.loopNode.x <= game.droneX + 34 &&
								game.loopNode.y <= game.droneY &&
								game.loopNode.y >= game.droneY - 34) {
									game.flashRed = true;
									game.loopNode.y = -35;
									game.vibrate(50, 100, false);
									game.droneHealth -= 10 + 5 * (game.difficulty - 1);
									game.playSound(game.loNotePlayer);
								}
								game.loopNode = game.loopNode.prev;
							}
						}
						// Enemy shots hit inside the box x playerX..playerX + 34, y playerY −
						// 34..playerY; homing ones also leave an explosion, and every hit consumes
						// the shot and vibrates even while shielded.
						game.loopNode = game.enemyShotHead;
						while (game.loopNode != null) {
							if (game.loopNode.x >= game.playerX && game.loopNode.x <= game.playerX + 34 && game.loopNode.y <= game.playerY && game.loopNode.y >= game.playerY - 34) {
								if ((game.loopNode.depth & 1024) > 0) {
									GridNode explosion = new GridNode(game, game.loopNode.x, game.loopNode.y, 5, 0, 0);
									explosion.prev = game.explosionHead;
									game.explosionHead = explosion;
									if (game.explosionHead.prev != null) {
										game.explosionHead.prev.next = game.explosionHead;
									}
								}
								game.flashRed = true;
								game.loopNode.y = -35;
								game.vibrate(50, 100, false);
								if (game.shieldTimer == 0) {
									game.health -= 10 + 5 * (game.difficulty - 1);
									game.playSound(game.loNotePlayer);
								}
							}
							game.loopNode = game.loopNode.prev;
						}
						// Tower shots only count on the frame their age reaches 20. A box with a
						// 17-pixel margin flashes red, and damage needs the point 17 left of and
						// 17 below the shot to be within 34 of the plane position.
						game.loopNode = game.towerShotHead;
						while (game.loopNode != null) {
							if ((game.loopNode.depth & 255) >= 20 && game.loopNode.x >= game.playerX - 17 && game.loopNode.x <= game.playerX + 34 + 17 && game.loopNode.y <= game.playerY + 17 && game.loopNode.y >= game.playerY - 34 - 17) {
								game.flashRed = true;
								int dx = game.loopNode.x - 17 - game.playerX;
								int dy = game.loopNode.y + 17 - game.playerY;
								if (dx * dx + dy * dy <= hitRadiusSq) {
									game.vibrate(50, 100, false);
									if (game.shieldTimer == 0) {
										game.health -= 10 + 5 * (game.difficulty - 1);
										game.playSound(game.loNotePlayer);
									}
								}
							}
							game.loopNode = game.loopNode.prev;
						}
						// A drone at zero health explodes and is switched off; only another
						// kind-10 pickup restores it.
						if (game.droneOn && game.droneHealth < 1) {
							GridNode explosion = new GridNode(game, game.droneX, game.droneY, 5, 0, 0);
							explosion.prev = game.explosionHead;
							game.explosionHead = explosion;
							if (game.explosionHead.prev != null) {
								game.explosionHead.prev.next = game.explosionHead;
							}
							game.droneOn = false;
						}
						// Death: one life is spent and a 12-step explosion sequence begins, 2
						// frames apart.
						if (game.health <= 0) {
							game.health = 0;
							game.lives--;
							game.explosionDelay = 2;
							game.explosionSteps = 12;
							game.playerDown = true;
							// The weapon to keep drops one shot level with 2 as the floor; below
							// that the weapon type steps down instead. Weapon 2 with 2 shots
							// becomes weapon 1 with 2, and weapon 1 with 4 becomes weapon 1 with
							// 3.
							game.savedShots = game.shotCount;
							game.savedWeapon = game.weaponType;
							game.savedShots--;
							if (game.savedShots < 2) {
								game.savedShots = 2;
								game.savedWeapon--;
								if (game.savedWeapon < 0) {
									game.savedWeapon = 0;
								}
							}
							if (game.droneOn) {
								GridNode explosion = new GridNode(game, game.droneX, game.droneY, 5, 0, 0);
								explosion.prev = game.explosionHead;
								game.explosionHead = explosion;
								if (game.explosionHead.prev != null) {
									game.explosionHead.prev.next = game.explosionHead;
								}
								game.droneOn = false;
							}
						}
					}
					// At most one extra life per frame: passing the threshold grants a life and
					// raises the threshold by 7500.
					if (game.score > game.extraLifeScore) {
						game.lives++;
						game.extraLifeScore += 7500;
					}
					// Pruning passes share one unlink pattern: a removed head hands the head to
					// prev and clears its next, a removed tail clears next.prev, and a middle node
					// is spliced out. The removed node keeps its own prev, so the walk continues
					// from it. Player shots go once below the view bottom, which includes spent
					// shots parked at 2^30 − 1.
					game.loopNode = game.shotHead;
					while (game.loopNode != null) {
						if (game.loopNode.y > game.scrollY + game.getHeight()) {
							if (game.loopNode == game.shotHead) {
								if (game.loopNode.prev != null) {
									game.shotHead = game.loopNode.prev;
									game.shotHead.next = null;
								} else {
									game.shotHead = null;
								}
							} else if (game.loopNode.prev == null) {
								game.loopNode.next.prev = null;
							} else {
								game.loopNode.next.prev = game.loopNode.prev;
								game.loopNode.prev.next = game.loopNode.next;
							}
						}
						game.loopNode = game.loopNode.prev;
					}
					// Tower shots of age 20 or more explode here and leave the list; with the
					// burst bit 512 they also release four enemy shots.
					game.loopNode = game.towerShotHead;
					while (game.loopNode != null) {
						if ((game.loopNode.depth & 255) >= 20) {
							GridNode explosion = new GridNode(game, game.loopNode.x, game.loopNode.y, 5, 1, 0);
							explosion.prev = game.explosionHead;
							game.explosionHead = explosion;
							if (game.explosionHead.prev != null) {
								game.explosionHead.prev.next = game.explosionHead;
							}
							if ((game.loopNode.depth & 512) != 0) {
								// Burst into four shots: right, up, left, down
								int dirs[] = {
									6, 0, 0, -6, -6, 0, 0, 6
								};

								for (int k = 0; k < 8; k += 2) {
									// Adding 4 to each y speed cancels the scroll, so the four
									// shards move 6 px per frame on screen.
									GridNode shard = new GridNode(game, game.loopNode.x, game.loopNode.y, dirs[k], dirs[k + 1] + 4, 0);
									shard.prev = game.enemyShotHead;
									game.enemyShotHead = shard;
									if (game.enemyShotHead.prev != null) {
										game.enemyShotHead.prev.next = game.enemyShotHead;
									}
								}

							}
							if (game.loopNode == game.towerShotHead) {
								if (game.loopNode.prev != null) {
									game.towerShotHead = game.loopNode.prev;
									game.towerShotHead.next = null;
								} else {
									game.towerShotHead = null;
								}
							} else if (game.loopNode.prev == null) {
								game.loopNode.next.prev = null;
							} else {
								game.loopNode.next.prev = game.loopNode.prev;
								game.loopNode.prev.next = game.loopNode.next;
							}
						}
						game.loopNode = game.loopNode.prev;
					}

					// Bombs leave when detonated or once 34 px below the play area, with a ground
					// explosion at the bomb centre.
					game.loopNode = game.bombHead;
					while (game.loopNode != null) {
						if ((game.loopNode.width & 255) <= 0 || game.loopNode.y > (game.scrollY + 34) + game.getHeight() - game.hudBar.getHeight()) {
							GridNode explosion = new GridNode(game, game.loopNode.x + (game.bombImage.getHeight() >> 1), game.loopNode.y - (game.bombImage.getHeight() >> 1), 5, 0, 0);
							explosion.prev = game.groundExplosionHead;
							game.groundExplosionHead = explosion;
							if (game.groundExplosionHead.prev != null) {
								game.groundExplosionHead.prev.next = game.groundExplosionHead;
							}
							if (game.loopNode == game.bombHead) {
								if (game.loopNode.prev != null) {
									game.bombHead = game.loopNode.prev;
									game.bombHead.next = null;
								} else {
									game.bombHead = null;
								}
							} else if (game.loopNode.prev == null) {
								game.loopNode.next.prev = null;
							} else {
								game.loopNode.next.prev = game.loopNode.prev;
								game.loopNode.prev.next = game.loopNode.next;
							}
						}
						game.loopNode = game.loopNode.prev;
					}
					// Enemy shots leave once past any view edge by more than half a sprite; the
					// right edge used is min(width, 238).
					game.loopNode = game.enemyShotHead;
					while (game.loopNode != null) {
						if (game.loopNode.y < game.scrollY - (game.enemyShotImage.getHeight() >> 1) || game.loopNode.y > game.scrollY + game.getHeight() + (game.enemyShotImage.getHeight() >> 1) || game.loopNode.x < -game.enemyShotImage.getWidth() >> 1 || game.loopNode.x > Math.min(game.getWidth(), 238) + (game.enemyShotImage.getWidth() >> 1)) {
							if (game.loopNode == game.enemyShotHead) {
								if (game.loopNode.prev != null) {
									game.enemyShotHead = game.loopNode.prev;
									game.enemyShotHead.next = null;
								} else {
									game.enemyShotHead = null;
								}
							} else if (game.loopNode.prev == null) {
								game.loopNode.next.prev = null;
							} else {
								game.loopNode.next.prev = game.loopNode.prev;
								game.loopNode.prev.next = game.loopNode.next;
							}
						}
						game.loopNode = game.loopNode.prev;
					}
					// Enemies leave once their bottom edge is above the view top, which is what
					// the −34 and −35 parking values rely on.
					game.loopUnit = game.enemyHead;
					while (game.loopUnit != null) {
						if (game.loopUnit.offsetY < game.scrollY) {
							if (game.loopUnit == game.enemyHead) {
								if (game.loopUnit.prev != null) {
									game.enemyHead = game.loopUnit.prev;
									game.enemyHead.next = null;
								} else {
									game.enemyHead = null;
								}
							} else if (game.loopUnit.prev == null) {
								game.loopUnit.next.prev = null;
							} else {
								game.loopUnit.next.prev = game.loopUnit.prev;
								game.loopUnit.prev.next = game.loopUnit.next;
							}
						}
						game.loopUnit = game.loopUnit.prev;
					}
					// Towers, pickups, decorations, clouds and wrecks below leave by the same
					// above-the-view test.
					game.loopUnit = game.towerHead;
					while (game.loopUnit != null) {
						if (game.loopUnit.offsetY < game.scrollY) {
							if (game.loopUnit == game.towerHead) {
								if (game.loopUnit.prev != null) {
									game.towerHead = game.loopUnit.prev;
									game.towerHead.next = null;
								} else {
									game.towerHead = null;
								}
							} else if (game.loopUnit.prev == null) {
								game.loopUnit.next.prev = null;
							} else {
								game.loopUnit.next.prev = game.loopUnit.prev;
								game.loopUnit.prev.next = game.loopUnit.next;
							}
						}
						game.loopUnit = game.loopUnit.prev;
					}
					game.loopNode = game.pickupHead;
					while (game.loopNode != null) {
						if (game.loopNode.y < game.scrollY) {
							if (game.loopNode == game.pickupHead) {
								if (game.loopNode.prev != null) {
									game.pickupHead = game.loopNode.prev;
									game.pickupHead.next = null;
								} else {
									game.pickupHead = null;
								}
							} else if (game.loopNode.prev == null) {
								game.loopNode.next.prev = null;
							} else {
								game.loopNode.next.prev = game.loopNode.prev;
								game.loopNode.prev.next = game.loopNode.next;
							}
						}
						game.loopNode = game.loopNode.prev;
					}
					game.loopNode = game.decorationHead;
					while (game.loopNode != null) {
						if (game.loopNode.y < game.scrollY) {
							if (game.loopNode == game.decorationHead) {
								if (game.loopNode.prev != null) {
									game.decorationHead = game.loopNode.prev;
									game.decorationHead.next = null;
								} else {
									game.decorationHead = null;
								}
							} else if (game.loopNode.prev == null) {
								game.loopNode.next.prev = null;
							} else {
								game.loopNode.next.prev = game.loopNode.prev;
								game.loopNode.prev.next = game.loopNode.next;
							}
						}
						game.loopNode = game.loopNode.prev;
					}
					// Explosions age by 1 each frame and leave when width drops below 0 or they
					// sit above y −34; ground explosions follow the same rule.
					game.loopNode = game.explosionHead;
					while (game.loopNode != null) {
						game.loopNode.width--;
						if (game.loopNode.width < 0 || game.loopNode.y < -34) {
							if (game.loopNode == game.explosionHead) {
								if (game.loopNode.prev != null) {
									game.explosionHead = game.loopNode.prev;
									game.explosionHead.next = null;
								} else {
									game.explosionHead = null;
								}
							} else if (game.loopNode.prev == null) {
								game.loopNode.next.prev = null;
							} else {
								game.loopNode.next.prev = game.loopNode.prev;
								game.loopNode.prev.next = game.loopNode.next;
							}
						}
						game.loopNode = game.loopNode.prev;
					}
					game.loopNode = game.groundExplosionHead;
					while (game.loopNode != null) {
						game.loopNode.width--;
						if (game.loopNode.width < 0 || game.loopNode.y < -34) {
							if (game.loopNode == game.groundExplosionHead) {
								if (game.loopNode.prev != null) {
									game.groundExplosionHead = game.loopNode.prev;
									game.groundExplosionHead.next = null;
								} else {
									game.groundExplosionHead = null;
								}
							} else if (game.loopNode.prev == null) {
								game.loopNode.next.prev = null;
							} else {
								game.loopNode.next.prev = game.loopNode.prev;
								game.loopNode.prev.next = game.loopNode.next;
							}
						}
						game.loopNode = game.loopNode.prev;
					}
					game.loopNode = game.cloudHead;
					while (game.loopNode != null) {
						if (game.loopNode.y < game.scrollY) {
							if (game.loopNode == game.cloudHead) {
								if (game.loopNode.prev != null) {
									game.cloudHead = game.loopNode.prev;
									game.cloudHead.next = null;
								} else {
									game.cloudHead = null;
								}
							} else if (game.loopNode.prev == null) {
								game.loopNode.next.prev = null;
							} else {
								game.loopNode.next.prev = game.loopNode.prev;
								game.loopNode.prev.next = game.loopNode.next;
							}
						}
						game.loopNode = game.loopNode.prev;
					}
					game.loopUnit = game.wreckHead;
					while (game.loopUnit != null) {
						if (game.loopUnit.offsetY < game.scrollY) {
							if (game.loopUnit == game.wreckHead) {
								if (game.loopUnit.prev != null) {
									game.wreckHead = game.loopUnit.prev;
									game.wreckHead.next = null;
								} else {
									game.wreckHead = null;
								}
							} else if (game.loopUnit.prev == null) {
								game.loopUnit.next.prev = null;
							} else {
								game.loopUnit.next.prev = game.loopUnit.prev;
								game.loopUnit.prev.next = game.loopUnit.next;
							}
						}
						game.loopUnit = game.loopUnit.prev;
					}
					// Level clear: no enemies, towers, explosions, player shots or bombs remain,
					// the map is passed or fully released, and the plane is up. Leftover enemy and
					// tower shots are dropped, and showMessage freezes the update, so this fires
					// once.
					if (game.enemyHead == null && game.towerHead == null &&
					game.explosionHead == null && game.groundExplosionHead == null && game.shotHead == null &&
					game.bombHead == null && (game.rowCount * 34 < game.scrollY || game.eventIndex >= game.eventList.length) && !game.playerDown) {
						game.enemyShotHead = null;
						game.towerShotHead = null;
						game.showMessage = true;
						game.playSound(game.winPlayer);
					}
					// A skip request ends the level at once: placing the plane two screens down
					// makes the slide-out below finish in this same frame.
					if (game.levelSkipRequested) {
						game.enemyShotHead = null;
						game.towerShotHead = null;
						game.showMessage = true;
						game.playSound(game.winPlayer);
						game.playerY = game.scrollY + game.getHeight() * 2 + 34;
					}
					// While down, one of 12 explosions lands at random on the plane every 2
					// frames; the last is centred, plays the lose sound and waits 50 frames before
					// the outcome below.
					if (game.playerDown) {
						game.explosionDelay--;
						if (game.explosionDelay <= 0 && game.explosionSteps > 0) {
							game.explosionDelay = 2;
							game.explosionSteps--;
							GridNode explosion;
							if (game.explosionSteps == 0) {
								explosion = new GridNode(game, game.playerX + 17, game.playerY - 17, 5, 0, 0);
								game.explosionDelay = 50;
								game.playSound(game.losePlayer);
							} else {
								explosion = new GridNode(game, game.playerX + game.randomInt(34), game.playerY + game.randomInt(34) - 34, 5, 0, 0);
							}
							explosion.prev = game.explosionHead;
							game.explosionHead = explosion;
							if (game.explosionHead.prev != null) {
								game.explosionHead.prev.next = game.explosionHead;
							}
						}
						// Respawn with the row-0 pickups reapplied and the cloud field refilled,
						// or end the game when no lives are left.
						if (game.explosionDelay <= 0 && game.explosionSteps == 0) {
							if (game.lives > 0) {
								// Respawn restarts the frame counter and calls resetGame before
								// the row-0 pickups are granted again.
								i = 2;
								game.resetGame();

								// Row-0 pickups are reapplied: kind 0 adds a shot, and kinds 2 and
								// 3 set weapon 1 or 2.
								for (int k = 0; k < game.pickupList.length; k++) {
									if (game.pickupList[k][2] != 0)
										continue;
									if (game.pickupList[k][0] == 0) {
										game.shotCount++;

									} else if (game.pickupList[k][0] == 2) {
										game.weaponType = 1;
									} else if (game.pickupList[k][0] == 3) {
										game.weaponType = 2;
									}
								}

								// Refills clouds by walking each y from the HUD height to the
								// play-area bottom plus one cloud height, with the same 1 in
								// cloudHeight / 2 chance per line as the per-frame spawn.
								game.cloudHead = null;
								int lineY = game.hudBar.getHeight();

								while (lineY < game.getHeight() - game.hudBar.getHeight() + game.cloudImage.getHeight()) {

									if (game.randomInt(game.cloudImage.getHeight() >> 1) == 0) {
										game.loopNode = new GridNode(game, game.randomInt(game.getWidth() + game.cloudImage.getWidth()) - game.cloudImage.getWidth(), lineY, 0, 0, 0);
										game.loopNode.prev = game.cloudHead;
										game.cloudHead = game.loopNode;
										if (game.cloudHead.prev != null) {
											game.cloudHead.prev.next = game.cloudHead;
										}
									}
									lineY++;
								}
							} else {
								// Game over: level is set to 10, animation stops, and after a 300
								// ms pause the listener receives levelEndCommand on this thread.
								game.gameOver = true;
								game.level = 10;
								game.animating = false;
								try {
									Thread.sleep(300L);
								} catch (Exception ignored) {
								}
								game.listener.commandAction(game.levelEndCommand, game);
							}
						}
					}
				}
				// Slide-out: with the update frozen, the plane, and the drone if on, fly down 8 px
				// per frame. Once the plane is 34 px past the canvas bottom the loop stops and the
				// listener gets levelEndCommand after 300 ms.
				if (game.showMessage) {
					game.playerY += 8;
					if (game.droneOn) {
						game.droneY += 8;
					}
					if (game.playerY > game.scrollY + game.getHeight() + 34) {
						game.animating = false;
						try {
							Thread.sleep(300L);
						} catch (Exception ignored) { }

						game.listener.commandAction(game.levelEndCommand, game);
					}
				}
				// Paint after each update, then sleep out the rest of the 50 ms frame that started
				// at frameStamp.
				game.paintLocked(null);
				if (game.animating) {
					try {
						// A 12 ms frame sleeps 38 ms; a frame that took over 50 ms still sleeps 1
						// ms.
						Thread.sleep(Math.max(1L, 50L - (System.currentTimeMillis() - game.frameStamp)));
					} catch (Exception ignored) { }
				}
			}
		}
	}

	/**
	 * True only until the end of the first update; while set, release scans skip entries not yet
	 * due instead of stopping at them.
	 */
	boolean firstTick;
	/**
	 * The canvas whose fields hold every list, position, counter and flag this loop reads and
	 * writes.
	 */
	private final TowerDefenseCanvas game;
}
