import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/**
 * Starts Shift5 in MicroEmulator's headless host, as the phone does, and plays it through the
 * canvas: keyPressed and commandAction in, totals and what paint() draws out.
 */
public class Shift5Test
{
  private static final int RED=0xFF0000,BLUE=0xFF,BLACK=0,WHITE=0xFFFFFF,ORANGE=0xFFA000;
  private static final int UP=-1,DOWN=-2,LEFT=-3,RIGHT=-4,SELECT=-5,SOFT1=-6,SOFT2=-7;

  private MIDlet mMid;
  private Shift5.MainCanvas mCan;
  // The cursor as the keys sent so far have moved it.
  private int iCurX,iCurY;

  private MIDlet start(String[] sArgs) throws Exception
   {
    MIDlet mOld=MIDletBridge.getCurrentMIDlet();
    Headless.main(sArgs);
    for(int i=0;i<500;i++)
     {
      MIDlet m=MIDletBridge.getCurrentMIDlet();
      if(m!=mOld&&m!=null&&m.getClass().getName().equals("Shift5")&&Display.getDisplay(m).getCurrent()!=null)
       {
        return m;
       }
      Thread.sleep(10);
     }
    throw new AssertionError("the MIDlet did not show its canvas");
   }

  private void startGame(int iKey) throws Exception
   {
    mMid=start(new String[]{"--appclassloader","system","Shift5"});
    mCan=(Shift5.MainCanvas)Display.getDisplay(mMid).getCurrent();
    iCurX=3;
    iCurY=3;
    assertEquals(ORANGE,pixel(0,mCan.getHeight()-1));
    mCan.keyPressed(iKey);
   }

  private Image shot(MIDlet m)
   {
    Image img=Image.createImage(176,220);
    MIDletBridge.getMIDletAccess(m).getDisplayAccess().paint(img.getGraphics());
    return img;
   }

  private int pixel(int iX,int iY)
   {
    int[] iPx=new int[1];
    shot(mMid).getRGB(iPx,0,1,iX,iY,1,1);
    return iPx[0]&0xFFFFFF;
   }

  /** Colour of the turn bar, white once the game is over. */
  private int bar()
   {
    return pixel(5,5);
   }

  /** Colour of the result frame around the banner. */
  private int frame()
   {
    return pixel(0,0);
   }

  private boolean menuShown()
   {
    return pixel(0,mCan.getHeight()-1)==ORANGE;
   }

  private void keys(int... iKeys)
   {
    for(int i=0;i<iKeys.length;i++)
     {
      mCan.keyPressed(iKeys[i]);
     }
   }

  private boolean corner(int iX,int iY)
   {
    return (iX==0||iX==6)&&(iY==0||iY==6);
   }

  /** Moves the cursor with the arrows, around the corners, to a cell or an edge. */
  private void go(int iX,int iY)
   {
    while(iCurX!=iX||iCurY!=iY)
     {
      int iStep=Integer.signum(iX-iCurX);
      if(iStep!=0&&!corner(iCurX+iStep,iCurY))
       {
        keys(iStep<0?LEFT:RIGHT);
        iCurX+=iStep;
       }
      else
       {
        iStep=Integer.signum(iY-iCurY);
        keys(iStep<0?UP:DOWN);
        iCurY+=iStep;
       }
     }
   }

  private void drop(int iX,int iY)
   {
    go(iX,iY);
    keys(SELECT);
   }

  /** A shift that is allowed: the cursor goes back to the centre. */
  private void shift(int iX,int iY)
   {
    go(iX,iY);
    keys(SELECT);
    iCurX=3;
    iCurY=3;
   }

  /** Drops the pieces of player one and two in turn, cells given as {x,y} pairs. */
  private void play(int[] iRed,int[] iBlue)
   {
    for(int i=0;i<iRed.length;i+=2)
     {
      drop(iRed[i],iRed[i+1]);
      if(i<iBlue.length)
       {
        drop(iBlue[i],iBlue[i+1]);
       }
     }
   }

  private void winRow() throws Exception
   {
    startGame(SELECT);
    play(new int[]{1,3,2,3,3,3,4,3,5,3},new int[]{1,2,2,2,3,2,4,2});
   }

  @Test
  public void startShowsSplashThenEmptyBoardWithPlayerOne() throws Exception
   {
    int[] iLeave={SELECT,SOFT2};
    for(int i=0;i<iLeave.length;i++)
     {
      startGame(iLeave[i]);
      assertEquals(RED,bar());
      assertFalse(menuShown());
      for(int j=0;j<5;j++)
       {
        assertEquals(0,mCan.totalRow(j));
       }
      keys(SELECT);
      assertEquals(1,mCan.totalRow(2));
      assertEquals(1,mCan.totalCol(2));
     }
   }

  @Test
  public void cursorMovesStraightAndDiagonallyAndRefusesCorners() throws Exception
   {
    startGame(SELECT);
    // 1 up-left, 1, 9 down-right, 6 right, 8 and down: from (3,3) to (3,4).
    keys(49,49,57,54,56,DOWN,SELECT);
    assertEquals(1,mCan.totalCol(2));
    assertEquals(1,mCan.totalRow(3));
    // 7 down-left, 3 up-right, 4 left and 2 up: to (2,3).
    keys(55,51,52,50,SELECT);
    assertEquals(2,mCan.totalCol(1));
    assertEquals(2,mCan.totalRow(2));
    // Out to the left edge, where left stays put, then up to row 1: the corner above is refused.
    keys(52,LEFT,LEFT,49,UP,50,UP);
    keys(SELECT);
    assertEquals(RED,bar());
    assertEquals(0,mCan.totalRow(0));
    keys(RIGHT,SELECT);
    assertEquals(1,mCan.totalRow(0));
    assertEquals(1,mCan.totalCol(0));
   }

  @Test
  public void dropPassesTheTurnAndATakenCellIsRefused() throws Exception
   {
    startGame(SELECT);
    drop(2,2);
    assertEquals(BLUE,bar());
    assertEquals(1,mCan.totalRow(1));
    keys(SELECT);
    assertEquals(BLUE,bar());
    assertEquals(1,mCan.totalRow(1));
    drop(2,3);
    assertEquals(RED,bar());
    assertEquals(1+2,mCan.totalCol(1));
   }

  @Test
  public void shiftRotatesARowOrAColumnAndSendsTheCursorHome() throws Exception
   {
    startGame(SELECT);
    // Each shift turns its line one step toward the edge it starts from, the end piece going
    // round to the other end.
    drop(1,2);
    shift(0,2);
    assertEquals(RED,bar());
    assertEquals(0,mCan.totalCol(0));
    assertEquals(1,mCan.totalCol(4));
    drop(3,5);
    shift(3,6);
    assertEquals(0,mCan.totalRow(4));
    assertEquals(1,mCan.totalRow(0));
    shift(6,2);
    assertEquals(BLUE,bar());
    assertEquals(0,mCan.totalCol(4));
    assertEquals(1,mCan.totalCol(0));
    shift(3,0);
    assertEquals(0,mCan.totalRow(0));
    assertEquals(1,mCan.totalRow(4));
    // The cursor went back to the centre.
    keys(SELECT);
    assertEquals(1,mCan.totalRow(2));
    assertEquals(2,mCan.totalCol(2));
   }

  @Test
  public void shiftOfAnEmptyLineOrBackAgainIsRefusedForOneTurn() throws Exception
   {
    startGame(SELECT);
    go(0,1);
    assertTrue(mCan.checkLock());
    keys(SELECT);
    assertEquals(RED,bar());
    drop(2,1);
    shift(6,1);
    assertEquals(1,mCan.totalCol(2));
    // Player one may not turn row 1 straight back from the left edge.
    go(0,1);
    assertTrue(mCan.checkLock());
    keys(SELECT);
    assertEquals(RED,bar());
    assertEquals(1,mCan.totalCol(2));
    // Nor turn column 3 up again after player two turned it down, but after a drop the lock
    // is gone.
    drop(3,2);
    shift(3,6);
    go(3,0);
    assertTrue(mCan.checkLock());
    drop(1,5);
    go(3,0);
    assertFalse(mCan.checkLock());
    shift(3,0);
    assertEquals(RED,bar());
   }

  @Test
  public void fiveInALineWinsAndTheBoardTakesNoMoreMoves() throws Exception
   {
    winRow();
    assertEquals(WHITE,bar());
    assertEquals(RED,frame());
    keys(UP,UP,SELECT,RIGHT,SELECT);
    assertEquals(0,mCan.totalRow(0));
    assertEquals(5,mCan.totalRow(2));
    assertEquals(RED,frame());

    startGame(SELECT);
    play(new int[]{2,1,2,2,2,3,2,4,2,5},new int[]{3,1,3,2,3,3,3,4});
    assertEquals(RED,frame());

    startGame(SELECT);
    play(new int[]{2,1,3,1,4,1,1,2,1,3},new int[]{1,1,2,2,3,3,4,4,5,5});
    assertEquals(BLUE,frame());

    startGame(SELECT);
    play(new int[]{1,5,2,4,3,3,4,2,5,1},new int[]{1,1,2,1,3,1,4,1});
    assertEquals(RED,frame());
   }

  @Test
  public void aShiftThatGivesBothPlayersALineIsADraw() throws Exception
   {
    startGame(SELECT);
    play(new int[]{1,1,2,1,3,1,4,1,5,5},new int[]{1,2,2,2,3,2,4,2,5,1});
    assertEquals(RED,bar());
    shift(5,6);
    assertEquals(WHITE,bar());
    assertEquals(BLACK,frame());
   }

  @Test
  public void softKeysToggleTheMenuAndContinueResumesTheGame() throws Exception
   {
    startGame(SELECT);
    drop(2,2);
    keys(SOFT1);
    assertTrue(menuShown());
    keys(SOFT2);
    assertFalse(menuShown());
    assertEquals(BLUE,bar());
    keys(SOFT2,SELECT);
    assertFalse(menuShown());
    assertEquals(BLUE,bar());
    assertEquals(1,mCan.totalRow(1));
    keys(SOFT1,DOWN,49);
    assertFalse(menuShown());
    assertEquals(1,mCan.totalRow(1));
    // The menu took the keys: the cursor is still on (2,2).
    keys(SELECT);
    assertEquals(BLUE,bar());
   }

  @Test
  public void newGameEmptiesTheBoardAndIsOfferedAfterAGameOver() throws Exception
   {
    winRow();
    assertEquals(RED,frame());
    keys(SOFT2);
    assertTrue(menuShown());
    keys(SELECT);
    assertFalse(menuShown());
    assertEquals(RED,bar());
    assertEquals(0,mCan.totalRow(2));
    assertEquals(0,mCan.totalRow(1));
    // The cursor is back on the centre.
    keys(SELECT);
    assertEquals(1,mCan.totalRow(2));
    assertEquals(1,mCan.totalCol(2));
    // Up stops at the first item, so one down is New game again.
    keys(SOFT1,UP,UP,DOWN,SELECT);
    assertEquals(0,mCan.totalRow(2));
    keys(SELECT,SOFT1,50);
    assertEquals(RED,bar());
    assertEquals(0,mCan.totalRow(2));
   }

  @Test
  public void exitEndsTheMIDlet() throws Exception
   {
    int[][] iChoose={{51},{DOWN,RIGHT,DOWN,DOWN,SELECT}};
    for(int i=0;i<iChoose.length;i++)
     {
      startGame(SELECT);
      keys(SOFT1);
      keys(iChoose[i]);
      assertNull(MIDletBridge.getMIDletContext(mMid));
     }
   }

  @Test
  public void aMissingImageShowsGraphicsError() throws Exception
   {
    File fJar=File.createTempFile("shift5-noimage",".jar");
    fJar.deleteOnExit();
    Manifest mf=new Manifest();
    mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION,"1.0");
    mf.getMainAttributes().putValue("MIDlet-Name","Shift5");
    mf.getMainAttributes().putValue("MIDlet-1","Shift5, , Shift5");
    JarOutputStream jar=new JarOutputStream(new FileOutputStream(fJar),mf);
    File[] fAll=new File("target/classes").listFiles();
    for(int i=0;i<fAll.length;i++)
     {
      if(fAll[i].isFile()&&!fAll[i].getName().equals("grid.png"))
       {
        jar.putNextEntry(new JarEntry(fAll[i].getName()));
        jar.write(Files.readAllBytes(fAll[i].toPath()));
       }
     }
    jar.close();
    mMid=start(new String[]{fJar.toURI().toString()});
    Image img=shot(mMid);
    int[] iPx=new int[176*220];
    img.getRGB(iPx,0,176,0,0,176,220);
    // Only the message's line, at the top, holds anything but white: no splash, no board.
    int iText=0;
    for(int i=0;i<iPx.length;i++)
     {
      if((iPx[i]&0xFFFFFF)!=WHITE)
       {
        assertTrue(i<176*16);
        iText++;
       }
     }
    assertTrue(iText>0);
   }
}
