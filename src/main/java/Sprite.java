/*
 * Models a moving tile that can swing sideways, bounce or fall away, drawn at camera-relative
 * positions. update advances motion by a time step. While this sprite is
 * game.agilityMode.standingTile, it shifts Game.player[0] by the same swing change. A falling tile
 * calls agilityMode.removeTile once after dropping 24 px, and the first startBounce on a type 7 or
 * 8 tile calls activateSwitch. Types 1, 3, 5 and 7 draw the wide 'i' shape; the others draw the
 * 'T' shape.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {
   public boolean     alive          = false;
   public int         x;
   public int         y;
   public int         height = 28;
   public int         type;
   public boolean     attached       = false;
   private  int imageIndex = 0;
    /**
     * Shared between all sprites so that each new sprite picks a different image from the one
     * before it.
     */
    private static int lastImageIndex = 0;

   public int         anchorX;
   public int         swing          = 0;
   public int         velocity       = 0;
   public int         baseY;

   public int         timer          = 0;
   public int         duration       = 0;

   public boolean     bouncing       = false;
   public boolean     settled        = false;
   public boolean     falling        = false;
   public boolean     notified       = false;

   private Game game;
   public int         variant;

   /**
    * Set to 2 for types 5 and 6 and to 1 for types 7 and 8; types 5 and 6 then switch between 1
    * and 2 as they swing.
    */
   private int state = 0;

   public Sprite( int x, int y, int type, Game game ) {
      this.x = x;
      this.y = y;
      this.type = type;
      this.game = game;

      baseY = y;

      // Types 5 and 6 start attached and swinging. Types 7 and 8 start unattached and begin moving
      // on their first bounce.
      switch (type)
      {
         case 3:
         case 4:
            baseY = y;
            settled = true;
            break;

         case 5:
         case 6:
            attached = true;
            anchorX = x;
              state = 2;
            break;

         case 7:
         case 8:
            baseY = y;
            anchorX = x;
            state = 1;
            break;
      }

// Картинка выбирается случайно, но не такая же, как у предыдущего
while (imageIndex == lastImageIndex || imageIndex == 0) {
   // imageIndex starts at 0, so the loop always runs and ends with a value in 1..3 different from
   // the last sprite's.
   imageIndex = LibGame.randomInt(3)+1;
}
    lastImageIndex = imageIndex;

    variant = (type == 1 || type == 3 || type == 5 || type == 7) ? 'i' : 'T';
   }

   public final void update( int step )
   {
      if (attached) {
          // Types 7 and 8 drift left without turning back: x = anchorX - (velocity >> 5), so a
          // velocity of 320 gives anchorX - 10.
          if (type == 8 || type == 7) {
              velocity += step;
          int prevSwing = swing;
          swing = velocity >> 1;
          x = anchorX - (swing >> 4);

          if  (this == game.agilityMode.standingTile) {
              Game.player[ 0 ] -= (swing - prevSwing);
          }

        } else {
          // Types 5 and 6 start at anchorX-24 and move right. Once x passes anchorX+24 (velocity
          // above 1567), velocity shrinks and x moves back; below anchorX-24, velocity resets to
          // 0.
          velocity += (state == 2) ? step : -step;
          int prevSwing = swing;
          swing = velocity >> 1;
          x = anchorX + ( (swing >> 4) - 24);
          if (state == 2 && x > anchorX + 24) state = 1;
          if (state == 1 && x < anchorX - 24) { state = 2; velocity = 0; }

          if  (this == game.agilityMode.standingTile) {
              Game.player[ 0 ] += (swing - prevSwing);
          }

        }
      }

      if( bouncing )
      {
         timer += step;

         // With duration 400, timer 100 gives baseY+6 on the rising half and timer 300 gives
         // baseY+3 on the falling half.
         y = baseY + ( ( timer < (duration >> 1) ) ?
                       ( timer >> 4 ) :
                       ( (duration - timer) >> 5 ) );

         if( timer > duration )
         {
            bouncing = false;
            y = baseY;
         }
      }

      if( falling )
      {
         velocity += step;

         y = baseY + ( velocity >> 2 );

         // notified makes removeTile run only once per fall.
         if( ( y >= baseY + 24 ) && !notified )
         {
            game.agilityMode.removeTile( this );
            notified = true;
         }

         // The fall stops 48 px down, and that position becomes the new baseY.
         if( y >= baseY + 48 )
         {
            y = baseY + 48;
            falling = false;
            baseY = y;
         }
      }
   }

   public final void draw( Graphics graphics )
   {
      int screenX = x - Camera.cameraX;
      // cameraY is shifted right by 4 before use, while cameraX is used directly.
      int screenY = y - ( Camera.cameraY >> 4 );
      int w = Game.imagesToFlip[ 22 ].width;
      int index = 0;
      switch (imageIndex) {
          case 1:
index = 23;
              break;
          case 2:
              index = 22;
              break;
          case 3:
index = 24;
              break;
      }

      // The wide variant draws four frames side by side, each w px apart; image 2 also draws
      // frames 0..2 of entry 25 over its left end.
      if( variant == 'i' )
      {
         Game.imagesToFlip[ index ].draw( graphics, 0, screenX, screenY );
         Game.imagesToFlip[ index ].draw( graphics, 1, screenX + w, screenY );
         Game.imagesToFlip[ index ].draw( graphics, 2, screenX + (w << 1), screenY );
         Game.imagesToFlip[ index ].draw( graphics, 3, screenX + (w + (w << 1)), screenY );

         if (imageIndex == 2) {
         Game.imagesToFlip[ 25 ].draw( graphics, 0, screenX, screenY);
         Game.imagesToFlip[ 25 ].draw( graphics, 1, screenX, screenY);
         Game.imagesToFlip[ 25 ].draw( graphics, 2, screenX, screenY);
         }


      }
      else if( variant == 'T' )
      {
         // The 'T' variant draws three frames: 0, 1 and 4.
         Game.imagesToFlip[ index ].draw( graphics, 0, screenX, screenY );
         Game.imagesToFlip[ index ].draw( graphics, 1, screenX + w, screenY );
         Game.imagesToFlip[ index ].draw( graphics, 4, screenX + (w << 1), screenY );
      }
   }

   public final void startFalling()
   {
      velocity = 0;
      falling = true;
      settled = false;
   }

   public final void startBounce( int duration )
   {
      // Durations above 400 are capped.
      if( duration > 400 ) duration = 400;

      this.duration = duration;
      timer = 0;
      bouncing = true;

      // Only types 7 and 8 pass this test, since types 5 and 6 start attached, so activateSwitch
      // runs on their first bounce only.
      if( ( (state == 2) || (state == 1)) && !attached )
      {
         attached = true;
         velocity = 0;

        game.agilityMode.activateSwitch( this );
      }
   }

   /**
    * Returns {left, top, right, bottom}: the right edge is x+76 for wide types and x+55 for the
    * others, and with height 28 the top and bottom are y+7 and y+21.
    */
   public final int[] getCorners()
   {
      int[] corners = new int[4];

      if( type == 1 || type == 3 || type == 5 || type == 7 )
      {
         corners[0] = x + 8;
         corners[1] = y + (height >> 2);
         corners[2] = x + 76;
      }
      else
      {
         corners[0] = x + 8;
         corners[1] = y + ( height >> 2 );
         corners[2] = x + 55;
      }

      corners[3] = y + ( height - (height >> 2) );

      return corners;
   }

}
