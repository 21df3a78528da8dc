import java.util.Random;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

// Orbiter is a class that represents an object orbiting inside a 3D scene.
// It manages the object's position, speed, and visibility.
public final class Orbiter {
    // The rotation angle of the orbiter, changes over time to make it spin.
    public float angle;
    // The vertical position of the orbiter. It's a fixed height.
    public float baseHeight;
    // The speed at which the orbiter moves around.
    public float speed;
    // A boolean that controls if the orbiter is visible or hidden.
    public boolean visible;
    // A boolean that decides which of the two 3D models (node 1 or node 2) the orbiter should use.
    public boolean useAltNode;
    // A random number generator to give each orbiter unique properties.
    public Random random;

    // Constructor to create a new orbiter with specific properties.
    public Orbiter(int index, int seed, float minSpeed, float maxSpeed, float visibilityChance, float heightStep, float altNodeChance) {
        // Swap speed values if needed so minSpeed is always the smaller number.
        if (minSpeed > maxSpeed) {
            // Swapped so the range below cannot be negative.
            float speedSwap = maxSpeed;
            maxSpeed = minSpeed;
            minSpeed = speedSwap;
        }

        // Initialize a random number generator with a unique seed.
        this.random = new Random(seed + index);
        // Get a random starting angle for the orbiter.
        this.angle = random.nextInt(360);
        
        // Get a random speed between the min and max values.
        int speedRange = (int)(maxSpeed - minSpeed);
        this.speed = minSpeed;
        if (speedRange != 0) {
            this.speed += random.nextInt(speedRange);
        }
        
        // Randomly decide if the speed should be negative (rotate in the opposite direction).
        if (random.nextInt(100) > 50) {
            this.speed *= -1.0f;
        }
        
        // Determine if the orbiter should be visible or not based on a random chance.
        this.visible = (random.nextInt(100) / 100.0f) >= visibilityChance;
        
        // Set the fixed vertical position of the orbiter.
        this.baseHeight = heightStep * index - heightStep;
        
        // Randomly decide which 3D model to use for this orbiter.
        this.useAltNode = (random.nextInt(100) / 100.0f) >= altNodeChance;
    }

    // Updates the orbiter's position by changing its angle over time.
    public final void update() {
        if (this.visible) {
            // Add the speed to the angle to make it spin.
            this.angle += this.speed;
            // Keep the angle between 0 and 360 degrees.
            this.angle %= 360.0f;
        }
    }

    // Draws the orbiter on the screen using the 3D graphics context.
    public final void render(Graphics3D g, Node nodeA, Node nodeB, float baseY) {
        // Only draw if the orbiter is visible.
        if (this.visible) {
            // Create a transformation matrix to position and rotate the orbiter.
            Transform transform = new Transform();
            // The translation comes first, so the spin turns about the Y axis at this height.
            transform.postTranslate(0.0f, this.baseHeight - baseY, 0.0f); // Move to correct height
            transform.postRotate(this.angle, 0.0f, 1.0f, 0.0f); // Rotate
            transform.postRotate(90.0f, 1.0f, 0.0f, 0.0f); // Tilt by 90 degrees

            // Check whether to use the first or second 3D model and render it.
            if (this.useAltNode && nodeB != null) {
                // Appended last, so this scale acts in the model's own space before the rotations.
                // A missing nodeB falls back to nodeA.
                transform.postScale(1.1f, 1.1f, 0.7f);
                g.render(nodeB, transform);
            } else {
                g.render(nodeA, transform);
            }
        }
    }
}
