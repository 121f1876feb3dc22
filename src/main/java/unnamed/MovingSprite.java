/*
 * Extends a MIDP Sprite with a facing state and a fixed speed. setState chooses the direction, the
 * mirroring and the start frame. Each advance call then steps the walk animation and moves the
 * sprite by the stored velocity.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MovingSprite extends Sprite {
	public int state;
	public int speed;
	public int velocityX;
	public int velocityY;
	public int transform;

	public MovingSprite(Image image, int frameWidth, int frameHeight, int speed) {
		super(image, frameWidth, frameHeight);
		this.speed = speed;
		this.defineReferencePixel(8, 8);
	}

	public final void setTransform(int transform) {
		super.setTransform(transform);
		this.transform = transform;
	}

	/**
	 * Frames loop 6, 7, 8, 6 and so on; from frame 4 or 5 the sprite first counts up into that
	 * loop. The move is applied in every state, so in states 2 and 0 the sprite keeps moving at
	 * the last velocity.
	 */
	public final void advance() {
		if (this.getFrame() < 8) {
			this.nextFrame();
		} else {
			this.setFrame(6);
		}

		this.move(this.velocityX, this.velocityY);
	}

	/**
	 * States 3 and 1 move left or right at speed; 1 also mirrors. States 2 and 0
	 * keep the previous velocity.
	 */
	public final void setState(int state) {
		this.state = state;
		if (this.state == 3) {
			this.velocityX = -this.speed;
			this.velocityY = 0;
			this.setTransform(TRANS_NONE);
			this.setFrame(6);
		} else if (this.state == 1) {
			this.velocityX = this.speed;
			this.velocityY = 0;
			this.setTransform(TRANS_MIRROR);
			this.setFrame(6);
		} else if (this.state == 2) {
			this.setTransform(TRANS_NONE);
			this.setFrame(4);
		} else if (this.state == 0) {
			this.setTransform(TRANS_NONE);
			this.setFrame(5);
		}

	}
}
