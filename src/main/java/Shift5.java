/*
 * Runs a two-player game on a 5-by-5 board as a MIDlet whose only screen is a full-screen canvas.
 * The canvas switches between a splash screen, the game and a three-item menu. keyPressed and
 * commandAction change the shared state and call repaint, and paint draws whichever view the flags
 * select. On each turn the player either drops a piece into an empty cell or, from an edge
 * position, rotates a whole row or column by one cell with wraparound. After every key in play,
 * checkWinner looks for a full line of one piece value and records the result, which stops play
 * until initVariables runs.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public class Shift5 extends MIDlet
{
  /**
   * Holds all game state and handles drawing, keys and commands on one thread of calls, so the
   * fields below are shared by every method.
   */
  protected static class MainCanvas extends Canvas implements CommandListener
    {
      /**
       * Used only to call notifyDestroyed from the menu.
       */
      private Shift5 mPar;
      /**
       * True until the first key or command after start-up.
       */
      private boolean bSplash;
      /**
       * Cursor coordinates run 0 to 6. Values 1 to 5 select cell index value-1, and 0 or 6 is an
       * edge position for a shift. iPlayer is 0 or 1, and that player's pieces are stored as
       * iPlayer+1.
       */
      private int iCurX,iCurY,iPlayer;
      /**
       * Indexed [x][y]: 0 is empty, 1 or 2 is a piece.
       */
      private int[][] iCells;          // array of cells
      /**
       * iLock names the blocked edge (1 top, 2 bottom, 3 left, 4 right, 0 none), and iLockV is the
       * cursor coordinate along that edge. iWin is a bitmask: 1 or 2 for a line of that piece
       * value, 3 for both.
       */
      private int iLock,iLockV,iWin;   // last shift edge and line, blocks undoing it on the next turn
      private boolean bMenu;
      /**
       * Highlighted menu item, kept within 0 to 2.
       */
      private int iMenu;
      private Image imgGrid=null;  // grid placement image
      private Image imgTtl=null;   // title image
      private Image imgCur=null;   // cursor image
      private Image imgSet=null;   // set pieces
      private Image imgShift=null; // shift location indicator
      private Image imgMenu=null;  // menu items
      private Image imgApp=null;   // application name
      private Image imgAuthor=null;// author name
      private Image imgAny=null;   // press any key image
      private Image imgSoft=null;  // soft key hint image
      /**
       * Set when any image fails to load; sErr then holds the text paint shows.
       */
      private boolean bErr;
      private String sErr;
      /**
       * Screen size, and the top-left corner of the centred 116-pixel board area.
       */
      private int iW,iH,iL,iT;
 
      public MainCanvas(Shift5 app, Shift5 parent)
       {
        bSplash=true;
        iCurX=3;
        iCurY=3;
        iPlayer=0;
        iCells=new int[5][5];
        iLock=0;
        iLockV=0;
        iWin=0;
        bMenu=false;
        iMenu=0;
        imgGrid=null;
        imgTtl=null;
        imgCur=null;
        imgSet=null;
        imgShift=null;
        imgMenu=null;
        imgApp=null;
        imgAuthor=null;
        imgAny=null;
        imgSoft=null;
        bErr=false;
        sErr="";
        mPar=parent;
        setFullScreenMode(true);
        iW=getWidth();
        iH=getHeight();
        // For example, a 176-pixel-wide screen gives iL=(176-116)/2=30.
        iL=(iW-116)/2;
        iT=(iH-116)/2;
        // Each image has its own try block, so one failure marks bErr without skipping the
        // remaining loads.
        try
         {
          imgGrid=Image.createImage("/grid.png");
         }
        catch(IOException o)
         {
          bErr=true;
         }
        try
         {
          imgTtl=Image.createImage("/title.png");
         }
        catch(IOException o)
         {
          bErr=true;
         }
        try
         {
          imgCur=Image.createImage("/cur.png");
         }
        catch(IOException o)
         {
          bErr=true;
         }
        try
         {
          imgSet=Image.createImage("/set.png");
         }
        catch(IOException o)
         {
          bErr=true;
         }
        try
         {
          imgShift=Image.createImage("/shift.png");
         }
        catch(IOException o)
         {
          bErr=true;
         }
        try
         {
          imgMenu=Image.createImage("/menu.png");
         }
        catch(IOException o)
         {
          bErr=true;
         }
        try
         {
          imgApp=Image.createImage("/app.png");
         }
        catch(IOException o)
         {
          bErr=true;
         }
        try
         {
          imgAuthor=Image.createImage("/author.png");
         }
        catch(IOException o)
         {
          bErr=true;
         }
        try
         {
          imgAny=Image.createImage("/anykey.png");
         }
        catch(IOException o)
         {
          bErr=true;
         }
        try
         {
          imgSoft=Image.createImage("/anysoft.png");
         }
        catch(IOException o)
         {
          bErr=true;
         }
        // On error no commands are added and the board is not reset, and paint shows only the
        // message.
        if(bErr)
         {
          sErr="graphics error";
         }
        else
         {
          initVariables();
          // Both commands go to commandAction, which does not look at which command fired.
          addCommand(new Command("Menu1",Command.OK,0));
          addCommand(new Command("Menu2",Command.OK,0));
          setCommandListener(this);
         }
       }

      public void paint(Graphics g)
       {
        int iTmp=0;
        g.setColor(0xFFFFFF);
        g.fillRect(0,0,getWidth(),getHeight());
        if(bErr)
         {
          g.setColor(0);
          g.drawString(sErr,0,0,0);
         }
        else
         {  
          if(bSplash)
           {
            g.drawImage(imgApp,iW/2-60,0,0);
            g.drawImage(imgAny,iW/2-52,iH/2-5,0);
            g.setColor(0xFFA000);
            g.fillRect(0,iH-23,iW,iH);       
            g.drawImage(imgAuthor,iW/2-64,iH-23,0);
           }
          else
           {
            if(bMenu)
             {
              g.drawImage(imgApp,iW/2-60,0,0);
              // imgMenu holds rows 15 pixels high; the normal form starts at x 0 and the
              // highlighted form at x 108. Items are drawn 18 pixels apart.
              for(int i=0;i<3;i++)
               {
                if(iMenu==i)
                 {
                  g.drawRegion(imgMenu,108,i*15,108,15,Sprite.TRANS_NONE,iL+4,iT+30+i*18,0);
                 }
                else
                 {
                  g.drawRegion(imgMenu,0,i*15,108,15,Sprite.TRANS_NONE,iL+4,iT+30+i*18,0);
                 }
               }       
              g.setColor(0xFFA000);
              g.fillRect(0,iH-23,iW,iH);       
              g.drawImage(imgAuthor,iW/2-64,iH-23,0);
             }
            else
             {
              g.drawImage(imgGrid,iL,iT,0);
              for(int i=0;i<5;i++)
               {
                for(int j=0;j<5;j++)
                 {
                  // Piece value v uses the 14-pixel frame at x (v-1)*14. Cell i is drawn at
                  // i*19+iL+13, so cell 0 sits 13 pixels in from the board edge.
                  if(iCells[i][j]>0)
                   {
                    g.drawRegion(imgSet,(iCells[i][j]-1)*14,0,14,14,Sprite.TRANS_NONE,i*19+iL+13,j*19+iT+13,0);
                   }
                 }
               }
              g.drawImage(imgSoft,iW/2-63,iH-6,0);
              if(iWin==0)
               {
                switch(iPlayer)
                 {
                  case 0:g.setColor(0xFF0000);break;
                  case 1:g.setColor(0xFF);break;
                 }
                g.fillRect(0,0,iW,14);
 
                // The title strip's row comes from the current player.
                g.drawRegion(imgTtl,0,iPlayer*14,100,14,Sprite.TRANS_NONE,iW/2-50,0,0);
                // On a cell, the cursor image's first row marks an empty cell and its second row
                // an occupied one. Cursor X=1 gives 19+iL-10=iL+9; with its 22-pixel width, its
                // centre at iL+20 matches the 14-pixel piece at iL+13.
                if(iCurX>0&&iCurX<6&&iCurY>0&&iCurY<6)
                 {
                  if(iCells[iCurX-1][iCurY-1]==0)
                   {
                    g.drawRegion(imgCur,iPlayer*22,0,22,22,Sprite.TRANS_NONE,iCurX*19+iL-10,iCurY*19+iT-10,0);
                   }
                  else
                   {
                    g.drawRegion(imgCur,iPlayer*22,22,22,22,Sprite.TRANS_NONE,iCurX*19+iL-10,iCurY*19+iT-10,0);
                   }
                 }
                else if(checkLock())
                 {
                  // On an edge, a blocked shift selects the second 22-pixel row of imgShift.
                  iTmp=22;
                 }
                if(iCurX==0)
                 {
                  // The transforms point the arrow away from the edge the cursor is on.
                  g.drawRegion(imgShift,iPlayer*107,iTmp,107,22,Sprite.TRANS_MIRROR,iL,iCurY*19+iT-10,0);
                 }
                if(iCurX==6)
                 {
                  g.drawRegion(imgShift,iPlayer*107,iTmp,107,22,Sprite.TRANS_NONE,iL+9,iCurY*19+iT-10,0);
                 }
                if(iCurY==0)
                 {
                  g.drawRegion(imgShift,iPlayer*107,iTmp,107,22,Sprite.TRANS_ROT270,iCurX*19+iL-10,iT,0);
                 }
                if(iCurY==6)
                 {
                  g.drawRegion(imgShift,iPlayer*107,iTmp,107,22,Sprite.TRANS_ROT90,iCurX*19+iL-10,iT+9,0);
                 }
               }
              else
               {
                // Set on every paint after a result, so opening the menu highlights item 1, the
                // item that calls initVariables.
                iMenu=1;
                // A result of 3, where both piece values completed a line, falls to black.
                switch(iWin)
                 {
                  case 1:g.setColor(0xFF0000);break;
                  case 2:g.setColor(0xFF);break;
                  default:g.setColor(0);break;
                 }
                g.drawRect(0,0,iW-1,13);
                // Result rows follow the two player rows: iWin 1, 2 and 3 use rows 2, 3 and 4.
                g.drawRegion(imgTtl,0,(iWin+1)*14,100,14,Sprite.TRANS_NONE,iW/2-50,0,0);
                g.setColor(0xFFFFFF);
                // Paints the 8-pixel band around the 100-pixel inner square white, hiding the edge
                // positions.
                g.fillRect(iL,iT,8+100+8,8);
                g.fillRect(iL,iT+100+8,8+100+8,8);
                g.fillRect(iL,iT,8,8+100+8);
                g.fillRect(iL+100+8,iT,8,8+100+8);
               }
             }
           }  
         }
       }

      /**
       * Resets board, turn, lock, result and cursor, but leaves bSplash and bMenu to the caller.
       */
      public void initVariables()
       {
        for(int i=0;i<5;i++)
         {
          for(int j=0;j<5;j++)
           {
            iCells[i][j]=0;
           }
         }
        iWin=0;
        iPlayer=0;
        iLock=0;
        iLockV=0;
        iMenu=0;
        iCurX=3;
        iCurY=3;
       }

      /**
       * Returns true when the edge position under the cursor may not shift. This happens when it
       * would undo the previous shift on the same line, or when that line is empty.
       */
      public boolean checkLock()
       {
        boolean bRet=false;

        // For example, shiftLeft from the left edge at row 2 sets iLock=4 and iLockV=2, which
        // blocks the right edge at row 2 on the next turn.
        if(iLock==1&&iCurY==0&&iCurX==iLockV)bRet=true;
        if(iLock==2&&iCurY==6&&iCurX==iLockV)bRet=true;
        if(iLock==3&&iCurX==0&&iCurY==iLockV)bRet=true;
        if(iLock==4&&iCurX==6&&iCurY==iLockV)bRet=true;
        
        // Callers reach this only with the cursor on an edge and never on a corner, so iCurX-1 or
        // iCurY-1 is within 0 to 4. Pieces are 1 or 2, so a total of 0 means the line is empty.
        if((iCurY==0||iCurY==6)&&totalCol(iCurX-1)==0)bRet=true;
        if((iCurX==0||iCurX==6)&&totalRow(iCurY-1)==0)bRet=true;
        return bRet;
       }

      public int totalCol(int iCol)
       {
        int iTot=0;

        for(int i=0;i<5;i++)
         {
          iTot=iTot+iCells[iCol][i];
         }
        return iTot;
       }

      /**
       * Placement clears iLock before calling this, so the cursor returns to the centre only after
       * a shift.
       */
      public void switchPlayer()
       {
        iPlayer=1-iPlayer;
        if(iLock>0)
         {
          iCurX=3;
          iCurY=3;
         }
       }

      public int totalRow(int iRow)
       {
        int iTot=0;

        for(int i=0;i<5;i++)
         {
          iTot=iTot+iCells[i][iRow];
         }
        return iTot;
       }

      public void keyPressed(int iKey)
       {
        int iOldX=iCurX;
        int iOldY=iCurY;
        // A full-screen canvas gets the soft keys as key codes -6 and -7, not as commands.
        if(!bErr&&(iKey==-6||iKey==-7))
         {
          // Soft keys toggle the menu through the same path as the commands, with no Command
          // object.
          commandAction(null,this);
         }
        else if(bSplash)
         {
          // The key that leaves the splash screen has no other effect.
          bSplash=false;
          repaint();
         }
        else
         {
          if(bMenu)
           {
            switch(iKey)
             {
              // Key codes -1 to -5 are handled as up, down, left, right and select. The number
              // keys 1 to 3 pick menu items directly.
              case -1:
              case -3:
                iMenu--;if(iMenu<0)iMenu=0;
                break;
              case -2:
              case -4:
                iMenu++;if(iMenu>2)iMenu=2;
                break;
              // Number keys act at once, without moving the highlight.
              case KEY_NUM1:bMenu=false;
                break;
              case KEY_NUM2:initVariables();bMenu=false;
                break;
              case KEY_NUM3:mPar.notifyDestroyed();
                break;
              case -5:
                switch(iMenu)
                 {
                  case 0:bMenu=false;break;
                  case 1:initVariables();bMenu=false;break;
                  case 2:mPar.notifyDestroyed();break;
                 }
                // Any select closes the menu, including the branches that already do so.
                bMenu=false;
                break;
             }
            repaint();
           }
          else
           { 
            // After a result, only the soft keys respond, to open the menu.
            if(iWin==0)
             {
              switch(iKey)
               {
                // Arrow keys move in four directions; number keys 1, 3, 7 and 9 also move
                // diagonally.
                case -3:
                case KEY_NUM4:iCurX--;break;
                case -2:
                case KEY_NUM8:iCurY++;break;
                case -1:
                case KEY_NUM2:iCurY--;break;
                case KEY_NUM7:iCurX--;iCurY++;break;
                case KEY_NUM1:iCurX--;iCurY--;break;
                case -4:
                case KEY_NUM6:iCurX++;break;
                case KEY_NUM9:iCurX++;iCurY++;break;
                case KEY_NUM3:iCurX++;iCurY--;break;
                case -5:
                 // Inside the board, select places a piece only on an empty cell; on an occupied
                 // cell the turn does not pass.
                 if(iCurX>0&&iCurX<6&&iCurY>0&&iCurY<6)
                  {
                   if(iCells[iCurX-1][iCurY-1]==0)
                    {
                     iCells[iCurX-1][iCurY-1]=iPlayer+1;
                     // Placing lifts any block and keeps the cursor where it is.
                     iLock=0;
                     switchPlayer();
                    }
                   break;
                  }
                 else
                  {
                   if(!checkLock())
                    {
                     if(iCurX==0)
                      {
                       shiftLeft(iCurY-1);
                       // Each shift locks the opposite edge on the same line, the one whose shift
                       // would reverse it.
                       iLock=4;
                       iLockV=iCurY;                   
                       switchPlayer();
                      }
                     else if(iCurX==6)
                      {
                       shiftRight(iCurY-1);
                       iLock=3;
                       iLockV=iCurY;                   
                       switchPlayer();
                      }
                     else if(iCurY==0)
                      {
                       shiftUp(iCurX-1);
                       iLock=2;
                       iLockV=iCurX;                   
                       switchPlayer();
                      }
                     else if(iCurY==6)
                      {
                       shiftDown(iCurX-1);
                       iLock=1;
                       iLockV=iCurX;                   
                       switchPlayer();
                      }
                    }
                   break;
                  }
               }
              // Clamps to 0 to 6, then undoes any move into a corner. For example, from (1,0),
              // KEY_NUM4 gives (0,0), which is restored to (1,0).
              if(iCurX<0)iCurX=0;
              if(iCurX>6)iCurX=6;
              if(iCurY<0)iCurY=0;
              if(iCurY>6)iCurY=6;
              if((iCurX==0||iCurX==6)&&(iCurY==0||iCurY==6))
               {
                iCurX=iOldX;
                iCurY=iOldY;
               }
              // Runs after every key in play, including plain cursor moves.
              checkWinner();
              repaint();
             }
           }
         }
       }

       /**
        * Leaves the splash screen if it is showing; otherwise opens or closes the menu. This works
        * even after a result.
        */
       public void commandAction(Command c, Displayable s)
        {
         if(bSplash)
          {
           bSplash=false;
          } 
         else
          {
           bMenu=!bMenu; 
          }
         repaint();
        }

      /**
       * Moves each cell in row iPos one place to higher x, and the last wraps to x 0. For example,
       * row 1,0,2,0,0 becomes 0,1,0,2,0.
       */
      private void shiftRight(int iPos)
       {
        int iTmp=iCells[4][iPos];

        for(int i=4;i>0;i--)
         {
          iCells[i][iPos]=iCells[i-1][iPos];
         }
        iCells[0][iPos]=iTmp;
       }

      /**
       * Moves each cell in row iPos one place to lower x, and the first wraps to x 4. For example,
       * 1,0,2,0,0 becomes 0,2,0,0,1.
       */
      private void shiftLeft(int iPos)
       {
        int iTmp=iCells[0][iPos];

        for(int i=0;i<4;i++)
         {
          iCells[i][iPos]=iCells[i+1][iPos];
         }
        iCells[4][iPos]=iTmp;
       }

      /**
       * Same rotation as shiftRight, along y in column iPos.
       */
      private void shiftDown(int iPos)
       {
        int iTmp=iCells[iPos][4];

        for(int i=4;i>0;i--)
         {
          iCells[iPos][i]=iCells[iPos][i-1];
         }
        iCells[iPos][0]=iTmp;
       }

      /**
       * Same rotation as shiftLeft, along y in column iPos.
       */
      private void shiftUp(int iPos)
       {
        int iTmp=iCells[iPos][0];

        for(int i=0;i<4;i++)
         {
          iCells[iPos][i]=iCells[iPos][i+1];
         }
        iCells[iPos][4]=iTmp;
       }

      /**
       * ORs every complete line's piece value into iWin, so one player's lines give 1 or 2 and
       * both give 3. iWin is only cleared by initVariables, but play stops once it is nonzero.
       */
      private void checkWinner()
       {
        for(int i=0;i<5;i++)
         {
          iWin=iWin|checkCol(i);
          iWin=iWin|checkRow(i);
          // Once both values are found, no further line can change the result.
          if(iWin==3)break;
         }
        if(iWin<3)
         {
          // Main diagonal from [0][0] to [4][4]; an empty corner cell skips it.
          int iTmp=iCells[0][0];

          if(iTmp>0)
           {
            for(int i=0;i<5;i++)
             {
              if(iTmp!=iCells[i][i])
               {
                iTmp=0;
                break;
               }
             }
            iWin=iWin|iTmp;
           }
         }
        if(iWin<3)
         {
          // Other diagonal, from [0][4] to [4][0].
          int iTmp=iCells[0][4];

          if(iTmp>0)
           {
            for(int i=0;i<5;i++)
             {
              if(iTmp!=iCells[i][4-i])
               {
                iTmp=0;
                break;
               }
             }
            iWin=iWin|iTmp;
           }
         }
       }

      /**
       * Returns the common value of column iPos, or 0 if any cell differs. An all-empty column
       * also returns 0.
       */
      private int checkCol(int iPos)
       {
        int iTmp=iCells[iPos][0];

        for(int i=1;i<5;i++)
         {
          if(iTmp!=iCells[iPos][i])
           {
            iTmp=0;
            break;
           }
         }
        return iTmp;
       }
      /**
       * Same test as checkCol along row iPos.
       */
      private int checkRow(int iPos)
       {
        int iTmp=iCells[0][iPos];

        for(int i=1;i<5;i++)
         {
          if(iTmp!=iCells[i][iPos])
           {
            iTmp=0;
            break;
           }
         }
        return iTmp;
       }
    }

  private MainCanvas mMain;

  public Shift5()
   {
    // The canvas keeps only its second argument as the parent.
    mMain=new MainCanvas(this,this);
   }

  public void startApp()
   {
    // Shows the canvas each time the application is started or resumed.
    Display.getDisplay(this).setCurrent(mMain); 
   }
  

  public void pauseApp()
   {
   }

  public void destroyApp(boolean b)
   {
   }  
}
