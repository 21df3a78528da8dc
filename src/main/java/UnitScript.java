/*
 * Runs one scripted command on a sprite, decoded from a byte array. parse() must be called first:
 * it reads the opcode and operands into the fields for that command, applies any part that can
 * happen at once, and sets done to 1 if nothing is left to do. update() is then called once per
 * tick; it dispatches on the same opcode and steps the unit toward the goal until it sets done.
 * Wrapped angles resolve through wrapAngle, which reads the player and the unit's heading at the
 * moment of the call.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class UnitScript
{
	public Sprite unit;
	/**
	 * The opcode byte followed by big-endian operands specific to that opcode, as read by
	 * DataInputStream.
	 */
	public byte[] data;
	
	//	opcode of the script; done is 1 once the script has finished
	public byte opcode, done;
	
	private UnitScript(Sprite unit, byte[] data)
	{
		this.unit = unit;
		this.data = data;
	}
	
	public static UnitScript create(Sprite unit, byte[] data)
	{
		return new UnitScript(unit, data);
	}
	
	//	position
	public int	t1x, t1y,
				vx, vy;
	
	//	heading
	public int	t2a, dt_a,
				t2k, dt_k;
	
	//	missile volley
	public int	missileAngle,
				missileSpread,
				missileCount,
				missileInterval,
				missileSpeed,
				missileTemplate,
				volleyCount,
				volleyDelay,
				missileSpeedStep,
				emitterPoint,
				missilesFired,
				missileCountdown,
				volleysFired,
				volleyCountdown,
				currentSpeed;
	
	public boolean missile_spawn;
	
	//	target heading
	public int	turnRate, ticksLeft;
	
	public Sprite target;
	
	//	spin
	public int	orbitX, orbitY,
				angleStep,
				revolutions,
				int_angle,
				spinAngle,
				t2x, t2y;
	
	//	wait
	public int	waitTicks;
	
	//	move to
	public int	destX, destY,
				maxSpeed,
				speedDivisor;
	
	/**
	 * Only opcodes 2 and 7, and any 0, 1, 4 or 8 whose targets are reached at once, finish here.
	 * Opcodes 3, 5 and 6 always need update() to finish.
	 */
	public final void parse() throws java.lang.Exception
	{
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		
		//	set script type
		opcode = dis.readByte();
		
		switch(opcode)
		{
			//
			//	Position
			//
			case	0:
			{
				t1x = dis.readShort();
				t1y = dis.readShort();
				// Tick counts for each axis, read unsigned (0 to 255); 0 applies that axis's
				// target velocity immediately.
				int t1 = dis.read();
				int t2 = dis.read();
			
				// Integer step per tick: from 0 to 100 over 3 ticks gives vx = 33, and update
				// clamps the fourth step from 132 down to 100.
				if (t1 == 0)
					unit.setVelocity(t1x, unit.velocityY);
				else
					vx = (t1x - unit.velocityX) / t1;
					
				if (t2 == 0)
					unit.setVelocity(unit.velocityX, t1y);
				else
					vy = (t1y - unit.velocityY) / t2;
				
				if (t1 == 0 && t2 == 0)
					done = 1;
				
				break;
			}
				
			//
			//	Heading
			//
			case	1:
			{
				//	target angle
				int t1a = -1;
				int t1k = -1;
			
				// A relative angle is brought into 0..360, where the stepping heading can meet it.
				if ((t2a = wrapAngle(dis.readShort())) < 0)
					t2a += 360;
				else if (t2a > 360)
					t2a -= 360;
				// Heading change per tick; 0 or an already matching heading snaps at once.
				dt_a = dis.readShort();
			
				if (dt_a == 0 || t2a == unit.heading)
					t1a = t2a;
					
				t2k = dis.readShort();
				int t1 = dis.read();
				
				// A negative target speed means keep the current speed.
				if (t2k < 0)
					t2k = unit.speed;
				
				if (t1 == 0 || t2k == unit.speed)
					t1k = t2k;
				else
					dt_k = (t2k - unit.speed) / t1;
					
				// Applies whichever of heading and speed resolved immediately and keeps the other
				// unchanged for update to step.
				if (t1a != -1 || t1k != -1)
					unit.setHeading(t1k == -1 ? unit.speed : t1k, t1a == -1 ? unit.heading : t1a);
					
				if (t1a != -1 && t1k != -1)
					done = 1;
				
				break;
			}
			
			//
			//	Animation and lifetime
			//
			case	2:
			{
				byte sequence = dis.readByte();
				byte countdown = dis.readByte();
				byte interval = dis.readByte();
				boolean expires = dis.readBoolean();
				byte frame = dis.readByte();
				
				unit.countdown = countdown;
				unit.interval = interval;
				// The timer starts full at the interval.
				unit.timer = interval;
				unit.expires = expires;
				
				// -1 in sequence or frame leaves the current animation or frame unchanged.
				if (sequence != -1)
					unit.animation.setAnim(sequence);
				if (frame != -1)
					unit.animation.selectFrame(frame);
				
				done = 1;
				break;
			}
				
			//
			//	Launch Missile
			//
			case	3:
				
				missileAngle = dis.readShort();			//	base angle
				missileSpread = dis.readShort();		//	angle between missiles
				missileCount = dis.readShort();			//	missiles per volley
				missileInterval = dis.readShort();		//	delay between missiles, 0 fires all at once
				missileTemplate = dis.readByte();		//	missile template index
				// The first single missile fires after missileInterval ticks, not on the first
				// update.
				missileCountdown = missileInterval;
				missileSpeed = dis.readShort();			//	launch speed
				volleyCount = dis.readByte();
				volleyDelay = dis.readByte();			//	delay between volleys
				volleyCountdown = volleyDelay;
				missileSpeedStep = dis.readShort();		//	speed added per missile
				currentSpeed = missileSpeed;
				emitterPoint = dis.read();
			
				break;
			
			//
			//	Target Heading
			//
			case	4:
			{
				int heading;
				// wrapAngle passes -1 through unchanged, so -1 keeps the current heading.
				if ((heading = wrapAngle(dis.readShort())) == -1)
					heading = unit.heading;
			
				turnRate = dis.readShort();
				ticksLeft = dis.readShort();			//	max duration
				
				unit.setHeading(unit.speed, heading);
				
				// Units of kind 1 search lane 2; all others search lane 1.
				int lane = 1;
				if (unit.kind == 1)
					lane = 2;
				
				Sprite closest = null;
				int best = Integer.MAX_VALUE;
				
				// Picks the mode-0 sprite with the smallest Manhattan distance; on ties the
				// earliest in the lane wins.
				for(int i = 0; i < Sprite.metagame.lanes[lane].size(); i++)
				{
					Sprite p;
					int dist;
					if((p = (Sprite)Sprite.metagame.lanes[lane].elementAt(i)).mode == 0
						&& (dist = Math.abs(p.posX - unit.posX) + Math.abs(p.posY - unit.posY)) < best)
					{
						best = dist;
						closest = p;
					}
				}
				
				target = closest;
				
				//	die if target not found
				if (target == null)
					done = 1;
					
				break;
			}
			
			//
			//	Spin
			//
			case	5:
			{
				orbitX = dis.readShort();		//	orbit x
				orbitY = dis.readShort();		//	orbit y
				short startAngle = dis.readShort();
				angleStep = dis.readShort();	//	rotation per tick
				revolutions = dis.readShort();
				
				int_angle = startAngle;			//	internal angle
					
				//	initial position
				t2x = unit.velocityX;
				// Saves the velocity in effect before the spin, so update can restore it when the
				// revolutions finish.
				t2y = unit.velocityY;
			
				break;
			}
				
			case	6:
			
				waitTicks = dis.readShort();	//	duration
				
				break;
			
			case	7:
			{
				int child = dis.read();	//	child index
				unit.removeChild(child);
				
				done = 1;
				
				break;
			}
				
			case	8:
				
				// Destinations are scaled by 1024 because update compares them directly with posX
				// and posY.
				destX = dis.readShort() << 10;
				destY = dis.readShort() << 10;
				
				maxSpeed = dis.readShort();
				speedDivisor = dis.read();
				// With both maxSpeed and speedDivisor non-zero the move is stepped in update;
				// otherwise the unit jumps and the script ends.
				if(maxSpeed != 0 && speedDivisor != 0)
					break;
				
				unit.moveTo(destX, destY);
				done = 1;
				
				break;
				
			default:
				break;
		}
		
		dis.close();
	}
	
	//	angles near -1000 are relative to the bearing of the player, angles near -2000 relative to the unit's heading
	private int wrapAngle(int angle)
	{
		// -910 becomes the bearing to the player plus 90, and -2000 becomes the unit's own
		// heading; other values, including -1, pass through.
		if (angle > -1360 && angle < -640)
		{
			return angle + 1000 + angleTo(Sprite.metagame.player);
		}
		if (angle > -2360 && angle < -1640)
		{
			return angle + 2000 + unit.heading;
		}
		return angle;
	}
	
	private int angleTo(Sprite p)
	{
		// The x difference runs from the target to the unit and the y difference from the target
		// to the unit, reversed.
		return GameUtils.angleOf(unit.posX - p.posX, p.posY - unit.posY);
	}
	
	/**
	 * Does nothing once done is 1; opcodes 2 and 7 have no per-tick work.
	 */
	public final void update() throws java.lang.Exception
	{
		if (done == 1)
			return;
		
		switch(opcode)
		{
			//
			//	setPosition
			//
			case	0:
			{
				// Each axis adds its step but never passes its target, so the last step is
				// shortened.
				int t1 = unit.velocityX + vx;
				if (vx > 0 && t1 > t1x)
					t1 = t1x;
				else if (vx < 0 && t1 < t1x)
					t1 = t1x;
				
				int t2 = unit.velocityY + vy;
				if (vy > 0 && t2 > t1y)
					t2 = t1y;
				else if (vy < 0 && t2 < t1y)
					t2 = t1y;
				
				unit.setVelocity(t1, t2);
				
				if (t1 == t1x && t2 == t1y)
					done = 1;
				
				return;
			}
			
			//
			//	setHeading
			//
			case	1:
			{
				int t1a = unit.heading;
				int t1k = unit.speed;
				
				//	compute heading
				if (t1a != t2a)
				{
					int t2 = unit.heading;
					t1a = unit.heading + dt_a;
					
					// Snaps only when the step crosses the target from the near side. From 350
					// toward 10 with dt_a 15, 365 wraps to 5, then 20 crosses 10 from 5 and snaps
					// to 10.
					if ((dt_a > 0 && t1a >= t2a && t2 < t2a) ||
						(dt_a < 0 && t1a <= t2a &&	t2 > t2a))
					{
						t1a = t2a;
					}
					else if (t1a > 360)	t1a -= 360;
					else if (t1a < 0)	t1a += 360;
				}
				
				//	compute speed
				if (t1k != t2k)
				{
					t1k = unit.speed + dt_k;
					
					if ((dt_k > 0 && t1k > t2k) ||
						(dt_k < 0 && t1k < t2k))
					{
						t1k = t2k;
					}
				}
				
				unit.setHeading(t1k, t1a);
				
				if (t1a == t2a && t1k == t2k)
					done = 1;
			
				return;
			}
			
			//
			//	launch missile
			//
			case	3:
			{
				//	wait between volleys
				if (missile_spawn)
				{
					// The volley pause lasts volleyDelay + 1 ticks: with a delay of 2 the
					// countdown goes 1, 0, -1, and the third tick resets the volley.
					if (--volleyCountdown <= -1)
					{
						missilesFired = 0;
						currentSpeed = missileSpeed;
						volleyCountdown = volleyDelay;
						missile_spawn = false;
					}
					
					return;
				}
				
				// An interval of 0 fires the whole volley this tick. Speed rises by
				// missileSpeedStep per missile and stays raised until the next volley resets it.
				if (missileInterval == 0)
				{
					Sprite template = unit.templates[missileTemplate];
					
					byte[] ai = unit.animation.offsetFor(emitterPoint, template.animation);
					
					//	determine emitter position
					int ex = unit.animation.x + ai[0];
					int ey = unit.animation.y + ai[1];
					
					Sprite m = null;
					
					//	create missiles
					for(int i = 0; i < missileCount; i++)
					{
						m = new Sprite(template);
						
						//	calc spread angle
						int angle;
						// Missile i flies at the base angle plus i times the spread; one 360 is
						// added only when the sum is negative.
						if ((angle = wrapAngle(missileAngle) + i*missileSpread) < 0)
							angle += 360;
						
						m.setHeading(currentSpeed, angle);
						m.moveTo(0, 0);
						m.placeAligned(ex, ey, 20, true);
						m.parent = unit;
						m.register();
						currentSpeed += missileSpeedStep;
					}
					
					//	launch animation
					if (template.mode == 1)
					{
						// One launch effect is placed at the last missile of the volley.
						Sprite e = new Sprite();
						e.animation = new Animation(Sprite.metagame.animationFrames);
						e.expires = true;
						e.countdown = e.interval = e.timer = 1;
						e.group = 5;
						e.moveTo(m.posX, m.posY);
						e.register();
					}
					
					missile_spawn = true;
				}
				else if (--missileCountdown <= 0)
				{
					//	create a missile
					Sprite m = new Sprite(unit.templates[missileTemplate]);
					
					//	calc spread angle
					int angle;
					if ((angle = wrapAngle(missileAngle) + missilesFired*missileSpread) < 0)
						angle += 360;
					
					m.setHeading(currentSpeed, angle);
					
					//	determine emitter position
					byte[] ai = unit.animation.offsetFor(emitterPoint, m.animation);
					m.moveTo(0, 0);
					m.placeAligned(unit.animation.x + ai[0], 
								   unit.animation.y + ai[1], 20, true);
					m.parent = unit;
					m.register();
					
					missileCountdown = missileInterval;
					missilesFired++;
					currentSpeed += missileSpeedStep;
					
					//	launch animation
					if (m.mode == 1)
					{
						Sprite e = new Sprite();
						e.animation = new Animation(Sprite.metagame.animationFrames);
						e.expires = true;
						e.countdown = e.interval = e.timer = 1;
						e.group = 5;
						e.moveTo(m.posX, m.posY);
						e.register();
					}
					
					// After the last missile, missile_spawn starts the pause branch on the next
					// tick.
					if (missilesFired >= missileCount)
						missile_spawn = true;
				}
				
				// missile_spawn can only be true here on the tick a volley completes, so
				// volleysFired counts finished volleys.
				if (missile_spawn && ++volleysFired >= volleyCount)
					done = 1;
				
				return;
			}
			
			//
			//	target
			//
			case	4:
			{
				//	expire on timeout
				if ((ticksLeft > 0 && --ticksLeft <= 0) || !Sprite.metagame.targets.contains(target))
				{
					// A positive ticksLeft times out on reaching 0; zero or less never times out,
					// so only losing the target from metagame.targets ends the command.
					done = 1;
					return;
				}
		
				//	find the target
				int turn	= turnRate;
				int t1a		= angleTo(target);
				int t1;
				
				// Chooses the shorter way round: a difference above 180, or one between -180 and
				// 0, turns negative. From 350 toward 10 (difference -340) the turn stays positive
				// and wraps past 360.
				if ((t1 = t1a - unit.heading) > 0 ? t1 > 180 : t1 > -180)
					turn = -turn;
				
				t1	= unit.heading;
			
				int a	= unit.heading + turn;
				
				// Snaps to the bearing when this step would carry past it.
				if ((turn > 0 && a >= t1a && t1 < t1a) ||
					(turn < 0 && a <= t1a && t1 > t1a))
				{
					a = t1a;
				}
				else if (a > 360)	a -= 360;
				else if (a < 0)		a += 360;
	
				unit.setHeading(unit.speed, a);
				
				return;
			}
			
			//
			//	orbit
			//
			case	5:
			{
				// The total turned is counted in spinAngle, so revolutions of 2 stops after 720
				// degrees and restores the saved velocity.
				if (spinAngle >= 360*revolutions)
				{
					unit.setVelocity(t2x, t2y);
					done = 1;
					return;
				}
				
				spinAngle += angleStep;
				
				// int_angle keeps growing, so it is reduced modulo 360 before the sine lookups.
				int from = int_angle % 360;
				int to = from + angleStep;
				short s0 = GameUtils.sin(from);
				short s1 = GameUtils.sin(to);
				// The velocity is the change over this step in sine (x) and cosine (y) times the
				// orbit radius, so the unit circles. An axis with radius 0 or less keeps its
				// current velocity.
				int delta = s1 - s0;
				
				int x = unit.velocityX;
				if (orbitX > 0)
					x = delta * orbitX;
				
				int y = unit.velocityY;
				if (orbitY > 0)
					y = (GameUtils.cos(to) - GameUtils.cos(from)) * orbitY;
				
				unit.setVelocity(x, y);
				int_angle = to;
				
				return;
			}
			
			// 
			//	wait
			//
			case	6:
				
				// A waitTicks of 1 or less finishes on the first update.
				if (--waitTicks <= 0)
					done = 1;
				
				return;
			
			//
			//	move to
			//
			case	8:
			{
				int t1 = destX - unit.posX;
				int t2 = destY - unit.posY;
				
				// The velocity is set to the whole remaining offset, and the speed read back below
				// decides whether to arrive.
				unit.setVelocity(t1, t2);
				
				// At a speed of 512 or less the unit stops and snaps onto the destination.
				if (unit.speed <= 512)
				{
					unit.setHeading(0, unit.heading);
					unit.moveTo(destX, destY);
					done = 1;
					return;
				}
				
				int k;
				// The speed is divided down and capped: a speed of 10240 with divisor 4 gives
				// 2560, cut to a maxSpeed of 2000.
				if ((k = unit.speed / speedDivisor) > maxSpeed)
					k = maxSpeed;
				if (k != unit.speed)
					unit.setHeading(k, unit.heading);
				
				return;
			}
			
			default:
				return;
		}
	}
}
