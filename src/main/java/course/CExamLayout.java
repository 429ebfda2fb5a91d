/*
 * Runs a three-round character quiz over one course video. setData reads the course's text
 * sections and three per-round ini files into clip times, frame positions and per-character data,
 * shuffles question and option orders, then starts the video and posts VideoRunnable.
 * VideoRunnable polls on the shared Handler every mRunnableDelayMs and drives a state machine held
 * in mStep (round 1 to 3, then 4 for the closing clip), mStep2 (phase within the round) and mStep3
 * (1-based question number). setQuestionItem draws the question frame and its option frames, and
 * onBtnClick checks each tap against the question order, records first-try stars in preferences,
 * and then either plays the round's answer clip or plays a wrong sound followed by a hint shake.
 * After round 3 one of two closing clips plays, chosen by whether every question was right on its
 * first tap, and the parent then switches to a CSongLayout.
 */
package course;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.lanbedor.xhzjcmi.R;

import com.BaseLayout;
import com.FullScreenVideo;
import com.GlobalData;
import com.XHZ;

import java.io.File;

/**
 * The constructor takes the video view and handler shared with the parent CourseLayout, so there
 * is no plain (Context) constructor, which is what the ViewConstructor lint check looks for.
 */
@SuppressLint("ViewConstructor")
public class CExamLayout extends BaseLayout {

    /**
     * Polling task posted on mHandler; created in the constructor before setData posts it, and set
     * to null by exitLayout.
     */
    Runnable mRunnable = null;
    /**
     * Delay before the next poll. It is NORMAL_TIME_MS while the video plays; in the waiting phase
     * it also works as a flag, switched to WAIT_ANIM_MS or WAIT_TIME_MS by one poll and tested by
     * the next.
     */
    long mRunnableDelayMs;
    /**
     * Design-unit positions of the current question's option frames, rebuilt by getOptionCoord for
     * every question.
     */
    Point mChineseOptionCoord[];
    /**
     * True from the moment a question is shown until the first option tap, right or wrong; only a
     * right tap made while it is still true counts as a first-try pass.
     */
    boolean mIsNewQuestion = false;
    /**
     * 1 loads sounds, pictures and ini files from app resources; any other value loads them from
     * the andw<week> folder under DEVICE_SAVE_DIR.
     */
    int mPrepack;
    /**
     * Cleared while the round 3 answer animation runs, so no tap, the test button included, is
     * handled until the animation ends.
     */
    boolean isCanClick = true;

    /**
     * Current round: 1 to 3 are the quiz rounds, 4 plays the closing clip, and 5 is set at
     * hand-over.
     */
    int mStep;
    /**
     * Phase within the round: -1 waits to start the round 2 intro sound, 0 while that sound plays,
     * 1 plays the round's lead-in up to its end, 2 waits for an answer, 3 plays the answer clip.
     */
    int mStep2;
    /**
     * Questions answered right on their first tap, summed over all three rounds.
     */
    int mPassOnFirstCount;
    /**
     * Number of data lines in the '@' character section; it sizes every per-question array.
     */
    int mTargetCharCount;
    /**
     * Start and end of each round's lead-in segment, indexed by round - 1.
     */
    TP mExamMs[];
    /**
     * Closing clips: index 0 after a perfect run, index 1 otherwise.
     */
    TP mGoSongMs[];
    /**
     * Question frame position per question slot (question number - 1, not character), one array
     * per round, read from that round's ini file.
     */
    Point coodExam1[];//对应坐标
    Point coodExam2[];
    Point coodExam3[];

    /**
     * Indexed [round - 1][question - 1]: the clip played after a right answer.
     */
    TP mExamRightingMs[][];
    /**
     * Indexed [round - 1][question - 1]: the clip looped while an answer is awaited; a beginMs of
     * 0 marks a question with no clip, for which the video stays paused.
     */
    TP mExamWaittingMs[][];

    /**
     * Characters in config order; a 1-based target number n always refers to charInfo[n - 1].
     */
    CharInfo charInfo[];

    /**
     * Three rounds times mTargetCharCount questions; when mPassOnFirstCount reaches it, the
     * perfect-run closing clip is chosen.
     */
    int mExamAllPassCount;
    int mStep3;
    /**
     * Per round, a random permutation of 1..mTargetCharCount: entry q is the target number asked
     * as question q + 1.
     */
    int mQuestionOrder1[];//题目顺序
    int mQuestionOrder2[];
    int mQuestionOrder3[];

    /**
     * Options per question in each round, taken from fields 4 to 6 of the first data line in the
     * '!' section.
     */
    int mExam1OptionCount;
    int mExam2OptionCount;
    int mExam3OptionCount;
    /**
     * Indexed [question - 1][slot]: target numbers shown left to right; exactly one slot holds the
     * question's answer.
     */
    int mExam1OptionOrder[][];//选项顺序
    int mExam2OptionOrder[][];
    int mExam3OptionOrder[][];

    /**
     * Poll interval while video plays normally.
     */
    final long NORMAL_TIME_MS = 200;
    /**
     * Poll interval between repeated prompts when a question has no waiting clip.
     */
    final long WAIT_TIME_MS = 5000;
    /**
     * Pause after a waiting clip ends, before the prompt is repeated and the clip replayed.
     */
    final long WAIT_ANIM_MS = 3000;
    int mWeekNo,mCourseNo;
    /**
     * Round 2 mode read from preferences: 0 shows the targetPYPicFn picture and offers characters,
     * 1 shows the character and offers pictures; it also selects the 'b' (0) or 'a' (other) intro
     * sound.
     */
    int mExam2Degree=0;

    /**
     * Plays the question's character or phrase sound; reused for every prompt and repeat.
     */
    MediaPlayer mSoundPlayer;
    /**
     * Wrong-answer sound; its completion triggers the hint shake.
     */
    MediaPlayer mWrongSoundPlayer;
    /**
     * Round 2 intro sound: created in the constructor, started by VideoRunnable and released by
     * its own completion listener.
     */
    MediaPlayer mExam2Player;
    /**
     * Suffix of the wrong<n> raw sound, read from preferences.
     */
    int mErrorSoundNo = 0;

    /**
     * Position in design units; the float constructor truncates toward zero, so 53.9 becomes 53.
     */
    class Point{
        int x,y;

        public Point(float x, float y){
            this.x=(int)x;
            this.y=(int)y;
        }
    }

    /**
     * Clip span: seconds from the config are kept as whole milliseconds, e.g. 12.5 s becomes
     * 12500.
     */
    class TP{
        int beginMs,endMs;

        public TP(float beginS, float endS){
            this.beginMs=(int)(beginS*1000f);
            this.endMs=(int)(endS*1000f);
        }
    }

    /**
     * One quiz character, filled from one data line of the '@' section.
     */
    class CharInfo{
        int targetNo;
        String targetChinese;
        String targetPYPicFn;
        String targetSoundFn;
        String targetGifFn;
        String phraseChinese;
        /**
         * Whether round 3's empty grid and answer sit to the right of the phrase text.
         */
        boolean isTargetChineseOnTheRight;
        String phraseSoundFn;

        public CharInfo(){
        }

        public CharInfo(int targetNo,
                        String targetChinese,
                        String targetPYPicFn,
                        String targetSoundFn,
                        String targetGifFn,
                        String phraseChinese,
                        boolean isTargetChineseOnTheRight,
                        String phraseSoundFn){
            this.targetNo=targetNo;
            this.targetChinese=targetChinese;
            this.targetPYPicFn=targetPYPicFn;
            this.targetSoundFn=targetSoundFn;
            this.targetGifFn=targetGifFn;
            this.phraseChinese=phraseChinese;
            this.isTargetChineseOnTheRight=isTargetChineseOnTheRight;
            this.phraseSoundFn=phraseSoundFn;
        }
    }

    FullScreenVideo mVideoView;
    Handler mHandler;
    Context context;

    /**
     * Order matters here: mRunnable must exist before setData, which already starts the video and
     * posts the first poll. If setData fails, it does so before anything is started or posted, so
     * only a toast appears and the rest of setup is skipped.
     */
    public CExamLayout(Context context, FullScreenVideo videoView, Handler handler,int weekNo,int courseNo){
        super(context);
        mWeekNo=weekNo;
        mCourseNo=courseNo;
        // Week and course numbers are 1-based, so both must be at least 1 for these indexes.
        mPrepack = GlobalData.gPackInfo[mWeekNo-1].getPrepack()[mCourseNo-1];
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        this.context=context;
        mVideoView=videoView;
        mHandler=handler;

        mRunnable = new VideoRunnable();
        if(!setData()){
            XHZ.showAToast(context,"文件缺失 請刪除本課重新下載",false);
        }
        else{
            mErrorSoundNo = XHZ.getIntValueByKey(context, GlobalData.KEY_WRONG_SOUND_NO);
            mExam2Degree = XHZ.getIntValueByKey(context, GlobalData.KEY_EXAM_DEGREE);
            if(XHZ.TEST_TYPE==XHZ.TEST_COURSE){
                // When TEST_TYPE is TEST_COURSE, a skip button is added that passes the lead-in or
                // answers the current question.
                ImageView view = XHZ.addImageViewButton(context, "TAG_TEST", "btn_right_1","btn_right_2", this , 974, 250, true);
                view.setOnClickListener(new onBtnClick());
            }

            // The intro player is only created here; VideoRunnable starts it near the end of round
            // 2's lead-in, and a missing file leaves it null.
            if(mExam2Degree ==0){
                if(mPrepack==1)
                    mExam2Player = playExam2Effect(context, mExam2Player, XHZ.getRawResourceIdByName(context, "pytest" + mWeekNo + "_" + mCourseNo + "b"));
                else
                    mExam2Player = playExam2Effect(context, mExam2Player, XHZ.DEVICE_SAVE_DIR + "andw" + mWeekNo + "/pytest" + mWeekNo + "_" + mCourseNo + "b.mp3");
            }else{
                if(mPrepack==1)
                    mExam2Player = playExam2Effect(context, mExam2Player, XHZ.getRawResourceIdByName(context, "pytest" + mWeekNo + "_" + mCourseNo + "a"));
                else
                    mExam2Player = playExam2Effect(context, mExam2Player, XHZ.DEVICE_SAVE_DIR + "andw" + mWeekNo + "/pytest" + mWeekNo + "_" + mCourseNo + "a.mp3");
            }
        }
    }

    /**
     * One listener class serves both the test button and every option frame, which are told apart
     * by the view's tag.
     */
    class onBtnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (isCanClick) {
                if (v.getTag() == "TAG_TEST") {
                    // Test shortcut, ignored while the parent's banner is showing.
                    if (((CourseLayout)getParent()).getIsBannerShow() == false) {
                        if (mStep == 1 || mStep == 2 || mStep == 3) {

                            // In phase 1 it seeks to 1.5 s before the lead-in ends, so the next
                            // polls reach the end and show the question; in phase 2 it answers the
                            // question without counting a first-try pass or giving a star.
                            if (mStep2 == 1) {
                                mVideoView.seekTo(mExamMs[mStep - 1].endMs - 1500);
                            } else if (mStep2 == 2) {

                                mRunnableDelayMs = NORMAL_TIME_MS;

                                removeQuestionItems(mStep, mStep3);

                                System.out.println("第" + mStep3 + "题回答正确");

                                // mStep3 runs from 1 to mTargetCharCount, so this holds whenever a
                                // question is on screen.
                                if (mStep3 <= mTargetCharCount) {
                                    mStep2 = 3;
                                    mVideoView.seekTo(mExamRightingMs[mStep - 1][mStep3 - 1].beginMs);
                                    mVideoView.start();
                                }
                            }
                        }
                    }
                } else if (v.getTag().toString().contains("OPT_TARGET_")) {
                    if (mStep == 1 || mStep == 2 || mStep == 3) {
                        if (mStep2 == 2) {
                            // Strips the 11-character OPT_TARGET_ prefix, so tag OPT_TARGET_3
                            // gives 3, a 1-based index into charInfo.
                            int tagetNo = Integer.valueOf(v.getTag().toString().substring(11));
                            // The config number of the tapped character, which keys the star
                            // preference; it can differ from the character's position in charInfo.
                            int  wordno = charInfo[tagetNo-1].targetNo;//单词的No
                            System.out.println("touch tag:" + tagetNo);
                            if (mStep == 1) {//匹配 拼音 and 汉字

                                // Right when the tapped target is the one asked as question mStep3
                                // of this round.
                                if (mQuestionOrder1[mStep3 - 1] == (tagetNo)) {
                                    // Restores normal polling in case the waiting phase had
                                    // stretched the interval to 3 or 5 s.
                                    mRunnableDelayMs = NORMAL_TIME_MS;

                                    XHZ.playEffectByUniquePlayer(context, R.raw.ok);

                                    System.out.println("game 1 word no:" + charInfo[tagetNo-1].targetNo
                                            + ",word:" + charInfo[tagetNo-1].targetChinese
                                    );
                                    // Only a right first tap earns the pass and the star; the star
                                    // key is written only when it reads 0, so a non-zero stored
                                    // value is kept.
                                    if (mIsNewQuestion) {
                                        mIsNewQuestion = false;
                                        mPassOnFirstCount++;
                                        int star = XHZ.getIntValueByKey(context, "KEY_STAR_G1_GOT_"+wordno);
                                        if(star==0) XHZ.setIntValueByKey(context, "KEY_STAR_G1_GOT_"+wordno, 1);//把第 1 關獲得的星 設為1
                                    }

                                    // Stops another tap on the fading option from being handled
                                    // again.
                                    v.setClickable(false);

                                    removeQuestionItems(mStep, mStep3);

                                    System.out.println("第" + mStep3 + "题回答正确");

                                    // Phase 3 plays this question's answer clip; VideoRunnable
                                    // moves on when the clip ends.
                                    if (mStep3 <= mTargetCharCount) {
                                        mStep2 = 3;
                                        mVideoView.seekTo(mExamRightingMs[mStep - 1][mStep3 - 1].beginMs);
                                        mVideoView.start();
                                    }
                                } else {
                                    // A wrong first tap still uses up the first-try chance.
                                    if (mIsNewQuestion) {
                                        mIsNewQuestion = false;
                                    }
                                    mWrongSoundPlayer = XHZ.playEffect(context, mWrongSoundPlayer, XHZ.getRawResourceIdByName(context, "wrong" + mErrorSoundNo));
                                    // The hint waits for the wrong sound to finish, then shakes
                                    // the right option.
                                    mWrongSoundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            setOptPromptAction(mStep,mStep3);
                                        }

                                    });
                                }
                                System.out.println("第一次便答对的数量" + mPassOnFirstCount);
                            } else if (mStep == 2) {//匹配 拼音 and 汉字
                                // Same handling as round 1, but with round 2's order and the G2
                                // star key.
                                if (mQuestionOrder2[mStep3 - 1] == (tagetNo)) {
                                    mRunnableDelayMs = NORMAL_TIME_MS;

                                    XHZ.playEffectByUniquePlayer(context, R.raw.ok);

                                    System.out.println("game 2 word no:" + charInfo[tagetNo-1].targetNo
                                            + ",word:" + charInfo[tagetNo-1].targetChinese);

                                    if (mIsNewQuestion) {
                                        mIsNewQuestion = false;
                                        mPassOnFirstCount++;
                                        int star = XHZ.getIntValueByKey(context, "KEY_STAR_G2_GOT_"+wordno);//把第 2 關獲得的星 設為1
                                        if(star==0) XHZ.setIntValueByKey(context, "KEY_STAR_G2_GOT_"+wordno, 1);
                                    }

                                    v.setClickable(false);

                                    removeQuestionItems(mStep, mStep3);

                                    System.out.println("第" + mStep3 + "题回答正确");

                                    if (mStep3 <= mTargetCharCount) {
                                        mStep2 = 3;
                                        mVideoView.seekTo(mExamRightingMs[mStep - 1][mStep3 - 1].beginMs);
                                        mVideoView.start();
                                    }

                                } else {
                                    if (mIsNewQuestion) {
                                        mIsNewQuestion = false;
                                    }
                                    mWrongSoundPlayer = XHZ.playEffect(context, mWrongSoundPlayer, XHZ.getRawResourceIdByName(context, "wrong" + mErrorSoundNo));

                                    mWrongSoundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            setOptPromptAction(mStep,mStep3);
                                        }

                                    });
                                }
                                System.out.println("第一次便答对的数量" + mPassOnFirstCount);
                            } else if (mStep == 3) {
                                // Same check with round 3's order and the G3 star key.
                                if (mQuestionOrder3[mStep3 - 1] == (tagetNo)) {
                                    mRunnableDelayMs = NORMAL_TIME_MS;

                                    XHZ.playEffectByUniquePlayer(context, R.raw.ok);

                                    System.out.println("game 3 word no:" + charInfo[tagetNo-1].targetNo
                                            + ",word:" + charInfo[tagetNo-1].targetChinese
                                    );

                                    if (mIsNewQuestion) {
                                        mIsNewQuestion = false;
                                        mPassOnFirstCount++;
                                        int star = XHZ.getIntValueByKey(context, "KEY_STAR_G3_GOT_"+wordno);
                                        if(star==0) XHZ.setIntValueByKey(context, "KEY_STAR_G3_GOT_"+wordno, 1);//把第 3 關獲得的星 設為1
                                    }

                                    v.setClickable(false);

                                    // Round 3 does not clear the items at once: the animation
                                    // first reveals the character inside the phrase, and only at
                                    // its end are the items removed and the answer clip played.
                                    showGame3AnswerWithAnimation();

                                } else {
                                    if (mIsNewQuestion) {
                                        mIsNewQuestion = false;
                                    }
                                    // Any previous wrong-sound player is handed to playEffect and
                                    // replaced by the returned one.
                                    mWrongSoundPlayer = XHZ.playEffect(context, mWrongSoundPlayer, XHZ.getRawResourceIdByName(context, "wrong" + mErrorSoundNo));

                                    mWrongSoundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            setOptPromptAction(mStep,mStep3);
                                        }

                                    });
                                }
                                System.out.println("第一次便答对的数量" + mPassOnFirstCount);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the view carrying the given tag from this layout once its fade-out ends, so items
     * disappear only after the animation.
     */
    class ImageFadeoutThenRemove implements Animator.AnimatorListener{

        String tag;

        public ImageFadeoutThenRemove(String viewTag){
            tag=viewTag;
        }

        @Override
        public void onAnimationStart(Animator arg0) {
        }

        @Override
        public void onAnimationRepeat(Animator arg0) {
        }

        @Override
        public void onAnimationEnd(Animator arg0) {
            XHZ.removeViewByTag(CExamLayout.this, tag);
        }

        @Override
        public void onAnimationCancel(Animator arg0) {
        }
    }

    /**
     * Fills every per-course table and returns false when the character section has no data lines
     * or any of the three ini files cannot be read; all such returns happen before the video is
     * started or a poll is posted. CourseLayout.wordINITexture is read in sections that start at a
     * line whose first character is a marker and end at a later marker: '!' to '@' option counts,
     * '@' to '$' characters, '$' to '%' lead-ins, '^' to '*' waiting clips, '*' to '~' closing
     * clips. Data lines are key=field|field|..., and every line must be non-empty because
     * substring(0, 1) is read from each one.
     */
    boolean setData(){

        //================================================================================ Read character Data
        String[] chText = null;

        chText = CourseLayout.wordINITexture;

        boolean isCharDataStart = false;
        int charDataCount = 0;

        // First pass only counts the '=' lines from the first '@' line up to the first '$' line.
        for(int i = 0;i < chText.length;i++){
            if (chText[i].substring(0, 1).equals("@")){
                isCharDataStart = true;
            }
            if (isCharDataStart) {
                if(chText[i].substring(0, 1).equals("$")){
                    break;
                }
                System.out.println("txt["+i+"]"+chText[i]);
                if(chText[i].contains("=")){
                    charDataCount ++;
                }
            }
        }

        System.out.println("char count = " + charDataCount);

        if(charDataCount==0){
            return false;
        }
        //---------------------------------

        mTargetCharCount = charDataCount;

        //各段视频的时间 --------------------------------------------------------
        mRunnableDelayMs = 0;
        // Three rounds, each with one waiting clip and one answer clip per question.
        mExamMs = new TP[3];
        mExamWaittingMs = new TP[3][mTargetCharCount];
        mExamRightingMs = new TP[3][mTargetCharCount];
        mGoSongMs = new TP[2];

        //---------------------------------

        charInfo = new CharInfo[mTargetCharCount];

        coodExam1= new Point[mTargetCharCount];
        coodExam2= new Point[mTargetCharCount];
        coodExam3= new Point[mTargetCharCount];

        //读取各关的选项个数------------------------------------------------------------------------
        isCharDataStart = false;
        charDataCount = 0;

        // Only the first data line after '!' is used; fields 4, 5 and 6 are the option counts of
        // rounds 1 to 3, so x=a|b|c|d|3|4|3 gives 3, 4 and 3.
        for(int i = 0;i < chText.length;i++){
            if (chText[i].substring(0, 1).equals("!")){
                isCharDataStart = true;
            }

            if (isCharDataStart) {

                if(chText[i].substring(0, 1).equals("@")){
                    break;
                }

                if(chText[i].contains("=")){

                    String[]strs=chText[i].split("=");
                    String subStr=strs[1];
                    strs =subStr.split("\\|");

                    mExam1OptionCount = Integer.valueOf(strs[4]);
                    mExam2OptionCount = Integer.valueOf(strs[5]);
                    mExam3OptionCount = Integer.valueOf(strs[6]);
                    break;
                }
            }
        }

        //---------------------------------

        //读取目标单字 数据------------------------------------------------------------------------
        isCharDataStart = false;
        charDataCount = 0;

        // Second pass over the '@' section stores one CharInfo per data line in file order; fields
        // 0 to 7 are number, character, picture name, sound name, gif name, phrase, grid side and
        // phrase sound.
        for(int i = 0;i < chText.length;i++){
            if (chText[i].substring(0, 1).equals("@")){
                isCharDataStart = true;
            }

            if (isCharDataStart) {

                if(chText[i].substring(0, 1).equals("$")){
                    break;
                }

                if(chText[i].contains("=")){

                    String[]strs=chText[i].split("=");
                    String subStr=strs[1];
                    strs =subStr.split("\\|");

                    charInfo[charDataCount] = new CharInfo();
                    charInfo[charDataCount].targetNo = Integer.valueOf(strs[0]);
                    charInfo[charDataCount].targetChinese = new String(strs[1]);
                    charInfo[charDataCount].targetPYPicFn = new String(strs[2]);
                    charInfo[charDataCount].targetSoundFn = new String(strs[3]);
                    charInfo[charDataCount].targetGifFn = new String(strs[4]);
                    charInfo[charDataCount].phraseChinese = new String(strs[5]);
                    // Only the exact text 右 puts the grid on the right; any other value puts it on
                    // the left.
                    if(strs[6].equals("右")){
                        charInfo[charDataCount].isTargetChineseOnTheRight = true;
                    }else{
                        charInfo[charDataCount].isTargetChineseOnTheRight = false;
                    }
                    charInfo[charDataCount].phraseSoundFn = new String(strs[7]);

                    charDataCount ++;
                }
            }
        }

        //---------------------------------

        //获取各段开始时间
        isCharDataStart = false;
        charDataCount = 0;

        for(int i = 0;i < chText.length;i++){
            if (chText[i].substring(0, 1).equals("$")){
                isCharDataStart = true;
            }

            if (isCharDataStart) {

                if(chText[i].substring(0, 1).equals("%")){
                    break;
                }

                if(chText[i].contains("=")){

                    if(charDataCount==7){//指第几条线路的 考试
                        String[]strs=chText[i].split("=");
                        String subStr=strs[1];
                        strs =subStr.split("\\|");
                        mExamMs[0]=new TP(Float.valueOf(strs[0]),Float.valueOf(strs[1]));
                    }

                    if(charDataCount==8){
                        String[]strs=chText[i].split("=");
                        String subStr=strs[1];
                        strs =subStr.split("\\|");
                        mExamMs[1]=new TP(Float.valueOf(strs[0]),Float.valueOf(strs[1]));
                    }

                    if(charDataCount==9){
                        String[]strs=chText[i].split("=");
                        String subStr=strs[1];
                        strs =subStr.split("\\|");
                        mExamMs[2]=new TP(Float.valueOf(strs[0]),Float.valueOf(strs[1]));
                    }

                    charDataCount ++;
                }
            }
        }

        //---------------------------------

        //获取答题环节视频提示 时间
        isCharDataStart = false;
        // One counter per round fills that round's waiting clips in file order; data lines beyond
        // mTargetCharCount in a group are skipped.
        int targetIdx1 = 0;
        int targetIdx2 = 0;
        int targetIdx3 = 0;
        int dataIdx = 0;
        for(int i = 0;i < chText.length;i++){
            if (chText[i].substring(0, 1).equals("^")){
                isCharDataStart = true;
            }
            // dataIdx counts every '>' line from the top of the text, including any before '^', so
            // data lines before the first '>' fill round 1, those after it round 2, and those
            // after the second round 3.
            if(chText[i].substring(0, 1).equals(">")){
                dataIdx ++;
            }

            if (isCharDataStart) {

                if(chText[i].substring(0, 1).equals("*")){
                    break;
                }

                if(chText[i].contains("=")){

                    if(dataIdx==0){
                        if(targetIdx1<mTargetCharCount){
                            String[]strs=chText[i].split("=");
                            String subStr=strs[1];
                            strs =subStr.split("\\|");
                            mExamWaittingMs[0][targetIdx1]=new TP(Float.valueOf(strs[0]),Float.valueOf(strs[1]));
                            // If either value is 0, both are zeroed; VideoRunnable tests only
                            // beginMs to tell a question without a waiting clip.
                            if(Float.valueOf(strs[0])==0||Float.valueOf(strs[1])==0){
                                mExamWaittingMs[0][targetIdx1].beginMs=0;
                                mExamWaittingMs[0][targetIdx1].endMs=0;
                            }
                        }
                        targetIdx1 ++;
                    }

                    if(dataIdx==1){
                        if(targetIdx2<mTargetCharCount){
                            String[]strs=chText[i].split("=");
                            String subStr=strs[1];
                            strs =subStr.split("\\|");
                            mExamWaittingMs[1][targetIdx2]=new TP(Float.valueOf(strs[0]),Float.valueOf(strs[1]));
                            if(Float.valueOf(strs[0])==0||Float.valueOf(strs[1])==0){
                                mExamWaittingMs[1][targetIdx2].beginMs=0;
                                mExamWaittingMs[1][targetIdx2].endMs=0;
                            }
                        }
                        targetIdx2 ++;
                    }

                    if(dataIdx==2){
                        if(targetIdx3<mTargetCharCount){
                            String[]strs=chText[i].split("=");
                            String subStr=strs[1];
                            strs =subStr.split("\\|");
                            mExamWaittingMs[2][targetIdx3]=new TP(Float.valueOf(strs[0]),Float.valueOf(strs[1]));
                            if(Float.valueOf(strs[0])==0||Float.valueOf(strs[1])==0){
                                mExamWaittingMs[2][targetIdx3].beginMs=0;
                                mExamWaittingMs[2][targetIdx3].endMs=0;
                            }
                        }
                        targetIdx3 ++;
                    }
                }
            }
        }

        //---------------------------------

        //获取答题结束后的 视频段时间
        isCharDataStart = false;
        charDataCount = 0;

        // The first two data lines after '*' are the closing clips, perfect run first; later lines
        // are ignored.
        for(int i = 0;i < chText.length;i++){
            if (chText[i].substring(0, 1).equals("*")){
                isCharDataStart = true;
            }

            if (isCharDataStart) {

                if(chText[i].substring(0, 1).equals("~")){
                    break;
                }

                if(chText[i].contains("=")){

                    if(charDataCount<mGoSongMs.length){
                        String[]strs=chText[i].split("=");
                        String subStr=strs[1];
                        strs =subStr.split("\\|");
                        mGoSongMs[charDataCount]=new TP(Float.valueOf(strs[0]),Float.valueOf(strs[1]));
                    }

                    charDataCount ++;

                }
            }
        }

        //---------------------------------
        targetIdx1 = 0;
        targetIdx2 = 0;
        targetIdx3 = 0;

        // Rounds 1, 2 and 3 read the ini files week<w>gamest<c>, gamend<c> and gamerd<c>: fields 1
        // and 2 are the answer clip in seconds, fields 3 and 4 the question frame position, and
        // reading stops at the first data line containing '@'.
        if(mPrepack==1)
            chText = XHZ.readTextFile(context, "week" + mWeekNo + "gamest" + mCourseNo, "ini", "",false,false);
        else
            chText = XHZ.readTextFile(context, "week" + mWeekNo + "gamest" + mCourseNo, "ini","andw" + mWeekNo,true,false);

        if (chText == null) {
            return false;
        }
        for(int i = 0;i < chText.length;i++){
            if(chText[i].contains("=")){

                if(chText[i].contains("@")){
                    break;
                }

                // Lines beyond the question count are skipped but still counted.
                if(targetIdx1<coodExam1.length){
                    String[]strs=chText[i].split("=");
                    String subStr=strs[1];
                    strs =subStr.split("\\|");
                    mExamRightingMs[0][targetIdx1] = new TP(Float.valueOf(strs[1]), Float.valueOf(strs[2]));
                    coodExam1[targetIdx1]=new Point(Integer.valueOf(strs[3]),Integer.valueOf(strs[4]));
                }

                targetIdx1 ++;

            }
        }

        if(mPrepack==1)
            chText = XHZ.readTextFile(context, "week" + mWeekNo + "gamend" + mCourseNo, "ini", "",false,false);
        else
             chText = XHZ.readTextFile(context, "week" + mWeekNo + "gamend" + mCourseNo, "ini","andw" + mWeekNo,true,false);

        if (chText == null) {
            return false;
        }
        for(int i = 0;i < chText.length;i++){
            if(chText[i].contains("=")){

                if(chText[i].contains("@")){
                    break;
                }

                if(targetIdx2<coodExam2.length){
                    String[]strs=chText[i].split("=");
                    String subStr=strs[1];
                    strs =subStr.split("\\|");
                    mExamRightingMs[1][targetIdx2] = new TP(Float.valueOf(strs[1]), Float.valueOf(strs[2]));
                    coodExam2[targetIdx2]=new Point(Integer.valueOf(strs[3]),Integer.valueOf(strs[4]));
                }
                targetIdx2 ++;

            }
        }

        if(mPrepack==1)
            chText = XHZ.readTextFile(context, "week" + mWeekNo + "gamerd" + mCourseNo, "ini", "",false,false);
        else
            chText = XHZ.readTextFile(context, "week" + mWeekNo + "gamerd" + mCourseNo, "ini","andw" + mWeekNo,true,false);

        if (chText == null) {
            return false;
        }
        for(int i = 0;i < chText.length;i++){
            if(chText[i].contains("=")){

                if(chText[i].contains("@")){
                    break;
                }

                if(targetIdx3<coodExam3.length){
                    String[]strs=chText[i].split("=");
                    String subStr=strs[1];
                    strs =subStr.split("\\|");
                    mExamRightingMs[2][targetIdx3] = new TP(Float.valueOf(strs[1]), Float.valueOf(strs[2]));
                    coodExam3[targetIdx3]=new Point(Integer.valueOf(strs[3]),Integer.valueOf(strs[4]));
                }

                targetIdx3 ++;
            }
        }
        //---------------初始化变量 --------------------------------------------------------
        mPassOnFirstCount = 0;
        // Each question of each round can add one first-try pass, so a perfect run equals three
        // times the question count.
        mExamAllPassCount = mTargetCharCount*3;

        // Round 1 starts at phase 1, playing its lead-in; the question and option orders below are
        // still filled in before setData returns.
        mStep = 1;
        mStep2 = 1;

        //播放第一阶段视频 ----------------------------------------------------------------------
        mVideoView.seekTo(mExamMs[0].beginMs);
        mVideoView.start();
        mRunnableDelayMs = NORMAL_TIME_MS;
        checkVideoTimePoint();//检查视频时间 mRunnable.run()

//init data of game==============================================================
        //题目顺序
        mQuestionOrder1 = new int[mTargetCharCount];
        for(int i=0;i<mTargetCharCount;i++){
            mQuestionOrder1[i] = -1;
        }
        // Builds a random permutation of 1..N by rejection: each draw is retried while another
        // slot already holds it. With N = 3, if slot 0 holds 2, a draw of 2 for slot 1 is thrown
        // away and redrawn.
        for(int i=0;i<mTargetCharCount;i++){
            boolean noError = false;
            while(!noError){
                // Math.random() times 100000, rounded, mod N, plus 1: a random value of 0.42 with
                // N = 4 gives 42000 % 4 + 1 = 1.
                int temp = (int) (Math.round(Math.random()*100000)) % mTargetCharCount + 1;
                noError = true;
                for(int j=0;j<mTargetCharCount;j++){
                    if(j!=i){
                        if(mQuestionOrder1[j]==temp){
                            noError = false;
                            break;
                        }
                    }
                }
                if(noError){
                    mQuestionOrder1[i] = temp;
                }
            }
        }

        // Round 2's order is drawn independently of round 1's.
        mQuestionOrder2 = new int[mTargetCharCount];
        for(int i=0;i<mTargetCharCount;i++){
            mQuestionOrder2[i] = -1;
        }
        for(int i=0;i<mTargetCharCount;i++){
            boolean noError = false;
            while(!noError){
                int temp = (int) (Math.round(Math.random()*100000)) % mTargetCharCount + 1;
                noError = true;
                for(int j=0;j<mTargetCharCount;j++){
                    if(j!=i){
                        if(mQuestionOrder2[j]==temp){
                            noError = false;
                            break;
                        }
                    }
                }
                if(noError){
                    mQuestionOrder2[i] = temp;
                }
            }
        }

        // Round 3's order, drawn the same way.
        mQuestionOrder3 = new int[mTargetCharCount];
        for(int i=0;i<mTargetCharCount;i++){
            mQuestionOrder3[i] = -1;
        }
        for(int i=0;i<mTargetCharCount;i++){
            boolean noError = false;
            while(!noError){
                int temp = (int) (Math.round(Math.random()*100000)) % mTargetCharCount + 1;
                noError = true;
                for(int j=0;j<mTargetCharCount;j++){
                    if(j!=i){
                        if(mQuestionOrder3[j]==temp){
                            noError = false;
                            break;
                        }
                    }
                }
                if(noError){
                    mQuestionOrder3[i] = temp;
                }
            }
        }

        //问题选项
        mExam1OptionOrder = new int[mTargetCharCount][];
        // For each question the answer goes into a random slot, and every other slot gets a random
        // target that is not in another slot and whose targetPYPicFn differs from the answer's, so
        // no distractor shares the answer's picture; the answer itself fails that test, so it
        // appears once. The loop only ends if each answer has at least count - 1 other characters
        // with a different picture name, and the option count must be at least 1 for the modulo.
        for(int q=0;q<mTargetCharCount;q++) {
            mExam1OptionOrder[q] = new int[mExam1OptionCount];
            for (int i = 0; i < mExam1OptionCount; i++) {
                mExam1OptionOrder[q][i] = -1;
            }
            // Scaled, rounded random number mod the option count: with 3 options the answer slot
            // is 0, 1 or 2.
            int opt = (int) (Math.round(Math.random() * 753951)) % mExam1OptionCount;//正确答案所在的位置
            mExam1OptionOrder[q][opt] = mQuestionOrder1[q];

            System.out.print("问题:" + q
                    + " 正确答案[" + opt
                    + "]=target:" + mQuestionOrder1[q]
                    + ":" + charInfo[mExam1OptionOrder[q][opt] - 1].targetChinese
                    + "……"
            );
            for (int i = 0; i < mExam1OptionCount; i++) {
                boolean isDifferentFromOthers = false;
                // The answer's slot is no longer -1, so the while loop leaves it as it is.
                while (!isDifferentFromOthers && mExam1OptionOrder[q][i] == -1) {
                    int temp = (int) (Math.round(Math.random() * 159874)) % mTargetCharCount + 1;
                    isDifferentFromOthers = true;
                    for (int    j = 0; j < mExam1OptionCount; j++) {
                        if (j != i) {
                            String pc1=charInfo[temp-1].targetPYPicFn; // temp 为内部ID+1
                            String pc2=charInfo[mQuestionOrder1[q]-1].targetPYPicFn;
                            if (mExam1OptionOrder[q][j] == temp || pc1.equals(pc2)) { //判断 是否和其他选项重复 或拼音和答案一样
                                isDifferentFromOthers = false;
                                break;
                            }
                        }
                    }
                    if (isDifferentFromOthers) {
                        mExam1OptionOrder[q][i] = temp;
                    }
                }
                System.out.print(i + ":(" + charInfo[mExam1OptionOrder[q][i] - 1].targetChinese
                                + "),"
                );
            }
            System.out.println("");
        }

        // Round 2 options, built the same way from mQuestionOrder2 and mExam2OptionCount.
        mExam2OptionOrder = new int[mTargetCharCount][];
        for(int q=0;q<mTargetCharCount;q++) {
            mExam2OptionOrder[q] = new int[mExam2OptionCount];
            for (int i = 0; i < mExam2OptionCount; i++) {
                mExam2OptionOrder[q][i] = -1;
            }
            int opt = (int) (Math.round(Math.random() * 325614)) % mExam2OptionCount;//正确答案所在的位置
            mExam2OptionOrder[q][opt] = mQuestionOrder2[q];

            System.out.print("问题:" + q
                            + " 正确答案[" + opt
                            + "]=target:" + mQuestionOrder2[q]
                            + ":" + charInfo[mExam2OptionOrder[q][opt] - 1].targetChinese
                            + "……"
            );
            for (int i = 0; i < mExam2OptionCount; i++) {
                boolean isDifferentFromOthers = false;
                while (!isDifferentFromOthers && mExam2OptionOrder[q][i] == -1) {
                    int temp = (int) (Math.round(Math.random() * 556984)) % mTargetCharCount + 1;
                    isDifferentFromOthers = true;

                    for (int j = 0; j < mExam2OptionCount; j++) {
                        if (j != i) {
                            String pc1=charInfo[temp-1].targetPYPicFn; // temp 为内部ID+1
                            String pc2=charInfo[mQuestionOrder2[q]-1].targetPYPicFn;
                            if (mExam2OptionOrder[q][j] == temp || pc1.equals(pc2)) { //判断 是否和其他选项重复 或拼音和答案一样
                                isDifferentFromOthers = false;
                                break;
                            }
                        }
                    }
                    if (isDifferentFromOthers) {
                        mExam2OptionOrder[q][i] = temp;
                    }
                }
                System.out.print(i + ":(" + charInfo[mExam2OptionOrder[q][i] - 1].targetChinese
                                + "),"
                );
            }
            System.out.println("");
        }


        // Round 3 options, built the same way from mQuestionOrder3 and mExam3OptionCount.
        mExam3OptionOrder = new int[mTargetCharCount][];
        for(int q=0;q<mTargetCharCount;q++) {
            mExam3OptionOrder[q] = new int[mExam3OptionCount];
            for (int i = 0; i < mExam3OptionCount; i++) {
                mExam3OptionOrder[q][i] = -1;
            }
            int opt = (int) (Math.round(Math.random() * 547896)) % mExam3OptionCount;//正确答案所在的位置
            mExam3OptionOrder[q][opt] = mQuestionOrder3[q];

            System.out.print("问题:" + q
                            + " 正确答案[" + opt
                            + "]=target:" + mQuestionOrder3[q]
                            + ":" + charInfo[mExam3OptionOrder[q][opt] - 1].targetChinese
                            + "……"
            );
            for (int i = 0; i < mExam3OptionCount; i++) {
                boolean isDifferentFromOthers = false;
                while (!isDifferentFromOthers && mExam3OptionOrder[q][i] == -1) {
                    int temp = (int) (Math.round(Math.random() * 152365)) % mTargetCharCount + 1;
                    isDifferentFromOthers = true;

                    for (int j = 0; j < mExam3OptionCount; j++) {
                        if (j != i) {
                            String pc1=charInfo[temp-1].targetPYPicFn; // temp 为内部ID+1
                            String pc2=charInfo[mQuestionOrder3[q]-1].targetPYPicFn;
                            if (mExam3OptionOrder[q][j] == temp || pc1.equals(pc2)) { //判断 是否和其他选项重复 或拼音和答案一样
                                isDifferentFromOthers = false;
                                break;
                            }
                        }
                    }
                    if (isDifferentFromOthers) {
                        mExam3OptionOrder[q][i] = temp;
                    }
                }
                System.out.print(i + ":(" + charInfo[mExam3OptionOrder[q][i] - 1].targetChinese
                                + "),"
                );
            }
            System.out.println("");
        }

        return true;
    }

    //计算各选项的坐标
    void getOptionCoord(int optCount){

        // Splits a 1000-unit row into optCount equal cells and centres a 124-wide option in each,
        // shifted 12 units right, at y = 640. With 4 options: cell 250, margin (250 - 124) / 2 =
        // 63, so x = 75, 325, 575, 825. With 3, integer division gives cell 333 and margin 104, so
        // x = 116, 449, 782.
        mChineseOptionCoord = new Point[optCount];
        for(int i=0;i<optCount;i++){

            int gridCount = optCount;//格子的个数
            int cellW_Span = Math.round(1000/gridCount);

            int margin = Math.round((cellW_Span-124)/2);

            int startX = margin + 12 + cellW_Span*i;
            int startY = 640;
            mChineseOptionCoord[i] = new Point(startX, startY);
        }
    }

    void setTitleItem(int examNo){
    //add title pic============================================================
        String tag = "EXAM_TITLE";
        // The title is added once; later calls, made on every poll near the lead-in's end, return
        // early until the tag is removed when the round ends.
        if(findViewWithTag(tag)==null) {

            System.out.println("显示标题");
            String fn = "game" + examNo;
            // Round 2 shows the game1 title when its degree is 0, its round-1-style layout, and
            // game2 otherwise.
            if (examNo == 2) {
                if(mExam2Degree==0)
                    fn ="game1";
                else if(mExam2Degree ==1)
                    fn = "game2";

            }
            XHZ.addImageView(context, tag, fn, this, 512, 50, true);
        }

    }

    void setQuestionItem(int examNo,int queNo){
        // Starts from round 1's order; rounds 1 to 3 replace it below.
        int targetNo = mQuestionOrder1[queNo-1];
        if(examNo==1) {
            targetNo = mQuestionOrder1[queNo - 1];
        }else if(examNo==2){
            targetNo = mQuestionOrder2[queNo - 1];
        }else if(examNo==3){
            targetNo = mQuestionOrder3[queNo - 1];
        }

        // Rounds 1 and 2 play the character's sound, round 3 the phrase sound, either as a raw
        // resource or as DEVICE_SAVE_DIR/andw<week>/<name>.mp3, depending on mPrepack.
        if(examNo==1 || examNo==2){
            if (mPrepack==1)
                mSoundPlayer = XHZ.playEffect(context, mSoundPlayer, XHZ.getRawResourceIdByName(context, charInfo[targetNo - 1].targetSoundFn));
            else
                mSoundPlayer = XHZ.playEffect(context, mSoundPlayer, XHZ.DEVICE_SAVE_DIR + "andw"+ mWeekNo + "/" + charInfo[targetNo - 1].targetSoundFn + ".mp3");
        }else if(examNo==3) {
            if (mPrepack == 1)
                mSoundPlayer = XHZ.playEffect(context, mSoundPlayer, XHZ.getRawResourceIdByName(context, charInfo[targetNo - 1].phraseSoundFn));
            else
                mSoundPlayer = XHZ.playEffect(context, mSoundPlayer, XHZ.DEVICE_SAVE_DIR + "andw" + mWeekNo+"/" + charInfo[targetNo - 1].phraseSoundFn + ".mp3");
        }

        // Opens the first-try window for this question.
        mIsNewQuestion = true;
        int x;
        int y;
        String tag;
        if(examNo==1) {
            x = coodExam1[queNo-1].x;
            y = coodExam1[queNo-1].y;

            // Question frame, found later by this fixed tag for the prompt shake and for removal;
            // sizes and positions are design units scaled by DEV_SCALE_W and DEV_SCALE_H.
            tag = "EXAM_ZP_FRAME";
            RelativeLayout zpFrame=new RelativeLayout(context);
            zpFrame.setTag(tag);
            android.widget.RelativeLayout.LayoutParams rlayParams=new RelativeLayout.LayoutParams((int)(192*XHZ.DEV_SCALE_W),(int)(121*XHZ.DEV_SCALE_H));
            zpFrame.setLayoutParams(rlayParams);
            zpFrame.setX(x*XHZ.DEV_SCALE_W);
            zpFrame.setY(y*XHZ.DEV_SCALE_H);
            this.addView(zpFrame);

            tag = "FRAME_PIC";
            XHZ.addImageView(context, tag, R.raw.pao1_1, zpFrame, 0,0, false);

            int index = mQuestionOrder1[queNo-1] - 1;
            if(mPrepack==1)
                XHZ.addImageView(context, null, charInfo[index].targetPYPicFn, zpFrame, 65, 53.5f, true);
            else
                XHZ.addImageView(context, "andw" + mWeekNo + "/" + charInfo[index].targetPYPicFn + ".png", zpFrame, 65, 53.5f, true);

            XHZ.doAnimr(context, zpFrame, 220, XHZ.ANIM_FADE_IN);

            // Options are tagged OPT_TARGET_<target number>; one question's options hold distinct
            // numbers, so each tag is unique within the question and onBtnClick reads the number
            // back from it.
            getOptionCoord(mExam1OptionCount);
            for(int i=0;i<mExam1OptionCount;i++) {

                int optTargetNo = mExam1OptionOrder[queNo-1][i];//拿到选项的ID
                tag = "OPT_TARGET_"+ optTargetNo;

                x = mChineseOptionCoord[i].x;
                y = mChineseOptionCoord[i].y;

                RelativeLayout optFrame=new RelativeLayout(context);
                optFrame.setTag(tag);
                android.widget.RelativeLayout.LayoutParams items_layParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                optFrame.setLayoutParams(items_layParams);
                optFrame.setX(x*XHZ.DEV_SCALE_W);
                optFrame.setY(y*XHZ.DEV_SCALE_H);
                optFrame.setClipChildren(false);
                optFrame.setGravity(Gravity.CENTER);
                this.addView(optFrame);
                optFrame.setOnClickListener(new onBtnClick());

                XHZ.addImageView(context, null, R.raw.zp2_1, optFrame, 0,0, false);

                //add word text view
                String chinese = charInfo[optTargetNo-1].targetChinese;
                XHZ.addTextViewByCenter(context, null, chinese, true, optFrame, 0, 0, 124, 112, 80, Color.WHITE);

                XHZ.doAnimr(context, optFrame, 220, XHZ.ANIM_FADE_IN);
            }
        }
        else if(examNo==2){
            x = coodExam2[queNo-1].x;
            y = coodExam2[queNo-1].y;
            tag = "EXAM_ZP_FRAME";
            RelativeLayout zpFrame=new RelativeLayout(context);
            zpFrame.setTag(tag);
            android.widget.RelativeLayout.LayoutParams rlayParams=new RelativeLayout.LayoutParams((int)(192*XHZ.DEV_SCALE_W),(int)(121*XHZ.DEV_SCALE_H));
            zpFrame.setLayoutParams(rlayParams);
            zpFrame.setX(x*XHZ.DEV_SCALE_W);
            zpFrame.setY(y*XHZ.DEV_SCALE_H);
            this.addView(zpFrame);
            tag = "FRAME_PIC";
            XHZ.addImageView(context, tag, R.raw.pao1_1, zpFrame, 0,0, false);

            int index = mQuestionOrder2[queNo-1] - 1;
            getOptionCoord(mExam2OptionCount);

            // Degree 0 repeats round 1's layout; degree 1 swaps it, with the character in the
            // frame and pictures on fixed 192 by 112 option frames; any other degree shows the
            // frame with its background and no options.
            if(mExam2Degree ==0) {
                if(mPrepack==1)
                    XHZ.addImageView(context, null, charInfo[index].targetPYPicFn, zpFrame, 65, 53.5f, true);
                else
                    XHZ.addImageView(context, "andw"+mWeekNo+"/"+charInfo[index].targetPYPicFn+".png", zpFrame, 65, 53.5f, true);

                for (int i = 0; i < mExam2OptionCount; i++) {

                    int optTargetNo = mExam2OptionOrder[queNo - 1][i];//拿到选项的ID
                    tag = "OPT_TARGET_" + optTargetNo;

                    x = mChineseOptionCoord[i].x;
                    y = mChineseOptionCoord[i].y;
                    RelativeLayout optFrame = new RelativeLayout(context);
                    optFrame.setTag(tag);
                    android.widget.RelativeLayout.LayoutParams items_layParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    optFrame.setLayoutParams(items_layParams);
                    optFrame.setX(x * XHZ.DEV_SCALE_W);
                    optFrame.setY(y * XHZ.DEV_SCALE_H);
                    optFrame.setClipChildren(false);
                    optFrame.setGravity(Gravity.CENTER);
                    this.addView(optFrame);
                    optFrame.setOnClickListener(new onBtnClick());

                    XHZ.addImageView(context, null, R.raw.zp2_1, optFrame, 0, 0, false);

                    //add word text view
                    String chinese = charInfo[optTargetNo - 1].targetChinese;
                    XHZ.addTextViewByCenter(context, null, chinese, true, optFrame, 0, 0, 124, 112, 80, Color.WHITE);

                    XHZ.doAnimr(context, optFrame, 220, XHZ.ANIM_FADE_IN);
                }
            }else if(mExam2Degree ==1) {
                XHZ.addTextViewByCenter(context, null, charInfo[index].targetChinese, true, zpFrame, 0, 0, 130, 121, 60, Color.WHITE);

                for (int i = 0; i < mExam2OptionCount; i++) {

                    int optTargetNo = mExam2OptionOrder[queNo - 1][i];//拿到选项的ID
                    tag = "OPT_TARGET_" + optTargetNo;

                    x = mChineseOptionCoord[i].x;
                    y = mChineseOptionCoord[i].y;
                    RelativeLayout optFrame = new RelativeLayout(context);
                    optFrame.setTag(tag);
                    android.widget.RelativeLayout.LayoutParams items_layParams = new RelativeLayout.LayoutParams((int)(192*XHZ.DEV_SCALE_W),(int)(112*XHZ.DEV_SCALE_H));
                    optFrame.setLayoutParams(items_layParams);
                    optFrame.setX(x * XHZ.DEV_SCALE_W);
                    optFrame.setY(y * XHZ.DEV_SCALE_H);
                    optFrame.setClipChildren(false);
                    optFrame.setGravity(Gravity.CENTER);
                    this.addView(optFrame);
                    optFrame.setOnClickListener(new onBtnClick());

                    XHZ.addImageView(context, null, R.raw.zp2_1, optFrame, 34,0, false);
                    if(mPrepack==1)
                        XHZ.addImageView(context, null, charInfo[optTargetNo-1].targetPYPicFn,optFrame,96,56,true);
                    else
                        XHZ.addImageView(context, "andw" + mWeekNo + "/" + charInfo[optTargetNo-1].targetPYPicFn + ".png",optFrame,96,56,true);
                    XHZ.doAnimr(context, optFrame, 220, XHZ.ANIM_FADE_IN);
                }

            }

            XHZ.doAnimr(context, zpFrame, 220, XHZ.ANIM_FADE_IN);
        }
        else if(examNo==3){
            x = coodExam3[queNo-1].x;
            y = coodExam3[queNo-1].y;

            tag = "EXAM_ZP_FRAME";
            RelativeLayout zpFrame=new RelativeLayout(context);
            zpFrame.setTag(tag);
            android.widget.RelativeLayout.LayoutParams rlayParams=new RelativeLayout.LayoutParams((int)(156*XHZ.DEV_SCALE_W),(int)(122*XHZ.DEV_SCALE_H));
            zpFrame.setLayoutParams(rlayParams);
            zpFrame.setX(x*XHZ.DEV_SCALE_W);
            zpFrame.setY(y*XHZ.DEV_SCALE_H);
            this.addView(zpFrame);

            tag = "FRAME_PIC";
            XHZ.addImageView(context, tag, R.raw.paod2_7, zpFrame, 0,0, false);

            int index = mQuestionOrder3[queNo-1] - 1;
            // Round 3 shows the phrase with an empty grid on the side given by
            // isTargetChineseOnTheRight; the red answer text lies on that grid, invisible until
            // showGame3AnswerWithAnimation shows it.
            if(charInfo[index].isTargetChineseOnTheRight) {//目标字在右边

                XHZ.addImageView(context, "TAG_MI_GE", R.raw.frame_group, zpFrame, 65, 16, false);
                XHZ.addTextViewByCenter(context, null, charInfo[index].phraseChinese, true, zpFrame, 13, 31, 54, 54, 48, 0);

                tag = "TAG_MI_ANSWER";
                //add word text view
                String chinese = charInfo[index].targetChinese;
                XHZ.addTextViewByCenter(context, tag, chinese, true, zpFrame, 65, 16, 73, 74, 48, Color.RED).setVisibility(View.INVISIBLE);

            }else{//目标字在左边

                XHZ.addImageView(context, "TAG_MI_GE", R.raw.frame_group, zpFrame, 17, 18, false);
                XHZ.addTextViewByCenter(context, null, charInfo[index].phraseChinese, true, zpFrame, 91, 29, 54, 54, 48, 0);

                tag = "TAG_MI_ANSWER";
                //add word text view
                String chinese = charInfo[index].targetChinese;
                XHZ.addTextViewByCenter(context, tag, chinese, true, zpFrame, 17, 18, 73, 74, 48, Color.RED).setVisibility(View.INVISIBLE);
            }

            XHZ.doAnimr(context, zpFrame, 220, XHZ.ANIM_FADE_IN);

            getOptionCoord(mExam3OptionCount);
            for(int i=0;i<mExam3OptionCount;i++) {

                int optTargetNo = mExam3OptionOrder[queNo-1][i];//拿到选项的ID
                tag = "OPT_TARGET_"+ optTargetNo;

                x = mChineseOptionCoord[i].x;
                y = mChineseOptionCoord[i].y;

                RelativeLayout optFrame=new RelativeLayout(context);
                optFrame.setTag(tag);
                android.widget.RelativeLayout.LayoutParams items_layParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                optFrame.setLayoutParams(items_layParams);
                optFrame.setX(x*XHZ.DEV_SCALE_W);
                optFrame.setY(y*XHZ.DEV_SCALE_H);
                optFrame.setClipChildren(false);
                optFrame.setGravity(Gravity.CENTER);
                this.addView(optFrame);
                optFrame.setOnClickListener(new onBtnClick());

                XHZ.addImageView(context, null, R.raw.zp2_1, optFrame, 0,0, false);

                //add word text view
                String chinese = charInfo[optTargetNo-1].targetChinese;
                XHZ.addTextViewByCenter(context, null, chinese, true, optFrame, 0, 0, 124, 112, 80, Color.WHITE);

                XHZ.doAnimr(context, optFrame, 220, XHZ.ANIM_FADE_IN);
            }
        }
    }
    //set option animation
    void setOptPromptAction(int examNo,int queNo){

        // Hint after a wrong tap: unless the KEY_ANDSWER_PROMPT preference is 1, the option
        // holding this question's answer is shaken; nothing happens if that frame is already gone.
        int prompt = XHZ.getIntValueByKey(context, GlobalData.KEY_ANDSWER_PROMPT);
        if(prompt!=1) {//不为1时旋转正确答案作提示
            int targetNo;
            if (examNo == 1) {
                targetNo = mQuestionOrder1[queNo-1];
                String tag = "OPT_TARGET_" + targetNo;
                RelativeLayout opl = (RelativeLayout) findViewWithTag(tag);
                if (opl != null) {
                    actionRotation(opl);
                }
            } else if (examNo == 2) {
                targetNo = mQuestionOrder2[queNo-1];
                String tag = "OPT_TARGET_" + targetNo;
                RelativeLayout opl = (RelativeLayout) findViewWithTag(tag);
                if (opl != null) {
                    actionRotation(opl);
                }
            } else if (examNo == 3) {
                targetNo = mQuestionOrder3[queNo-1];
                String tag = "OPT_TARGET_" + targetNo;
                RelativeLayout opl = (RelativeLayout) findViewWithTag(tag);
                if (opl != null) {
                    actionRotation(opl);
                }
            }
        }

    }


    /**
     * Repeated prompt while waiting: shakes each child of the question frame and replays the
     * question's sound, as setQuestionItem did first.
     */
    void setQuePromptActionAndPlaySound(int examNo,int queNo){
        String tag = "EXAM_ZP_FRAME";
        RelativeLayout zpFrame = (RelativeLayout) findViewWithTag(tag);

        if(zpFrame!=null) {
            for (int i = 0; i < zpFrame.getChildCount(); i++) {
                View view = zpFrame.getChildAt(i);
                if (view != null) {
                    actionRotation(view);
                }
            }
        }

        int targetNo = -1;
        if(examNo==1) {
            targetNo = mQuestionOrder1[queNo - 1];
        }else if(examNo==2){
            targetNo = mQuestionOrder2[queNo - 1];
        }else if(examNo==3){
            targetNo = mQuestionOrder3[queNo - 1];
        }

        if(targetNo!=-1){
            if(examNo==1 || examNo==2){
                if (mPrepack==1)
                    mSoundPlayer = XHZ.playEffect(context, mSoundPlayer, XHZ.getRawResourceIdByName(context, charInfo[targetNo - 1].targetSoundFn));
                else
                    mSoundPlayer = XHZ.playEffect(context, mSoundPlayer, XHZ.DEVICE_SAVE_DIR + "andw"+ mWeekNo + "/" + charInfo[targetNo - 1].targetSoundFn + ".mp3");
            }else if(examNo==3) {
                if (mPrepack == 1)
                    mSoundPlayer = XHZ.playEffect(context, mSoundPlayer, XHZ.getRawResourceIdByName(context, charInfo[targetNo - 1].phraseSoundFn));
                else
                    mSoundPlayer = XHZ.playEffect(context, mSoundPlayer, XHZ.DEVICE_SAVE_DIR + "andw" + mWeekNo+"/" + charInfo[targetNo - 1].phraseSoundFn + ".mp3");
            }
        }

    }
    /**
     * Setting the duration on the set gives each of the four steps 100 ms, so the swing to 15,
     * -15, 15 and back to 0 degrees lasts 400 ms.
     */
    public void actionRotation(View view) {
        ObjectAnimator r1 = ObjectAnimator.ofFloat(view,"rotation", 15.0f);
        ObjectAnimator r2 = ObjectAnimator.ofFloat(view,"rotation", -15.0f);
        ObjectAnimator r3 = ObjectAnimator.ofFloat(view,"rotation", 15.0f);
        ObjectAnimator r4 = ObjectAnimator.ofFloat(view,"rotation", 0.0f);
        AnimatorSet set = new AnimatorSet();
        set.playSequentially(r1,r2,r3,r4);
        set.setDuration(100);
        set.start();
    }


    /**
     * Fades out the question frame and each option of question queNo in round gameNo over 220 ms,
     * removing each by tag when its fade ends; views already gone are skipped.
     */
    void removeQuestionItems(int gameNo,int queNo){
        String tag= "EXAM_ZP_FRAME";
        View view = findViewWithTag(tag);//RelativeLayout
        if(view!=null)
        {
            Animator at = XHZ.doAnimr(context, view, 220, XHZ.ANIM_FADE_OUT);
            at.addListener(new ImageFadeoutThenRemove(tag));//动画结束后Remove
        }

        if(gameNo==1){
            for(int i=0;i<mExam1OptionCount;i++){
                int targetNo = mExam1OptionOrder[queNo-1][i];
                tag = "OPT_TARGET_" + targetNo;
                view = findViewWithTag(tag);
                if(view!=null)
                {
                    Animator at = XHZ.doAnimr(context, view, 220, XHZ.ANIM_FADE_OUT);
                    at.addListener(new ImageFadeoutThenRemove(tag));
                }
            }
        }
        else if(gameNo==2){
            for(int i=0;i<mExam2OptionCount;i++){
                int targetNo = mExam2OptionOrder[queNo-1][i];
                tag = "OPT_TARGET_" + targetNo;
                view = findViewWithTag(tag);
                if(view!=null)
                {
                    Animator at = XHZ.doAnimr(context, view, 220, XHZ.ANIM_FADE_OUT);
                    at.addListener(new ImageFadeoutThenRemove(tag));
                }
            }
        }
        else if(gameNo==3){
            for(int i=0;i<mExam3OptionCount;i++){
                int targetNo = mExam3OptionOrder[queNo-1][i];
                tag = "OPT_TARGET_" + targetNo;
                view = findViewWithTag(tag);
                if(view!=null)
                {
                    Animator at = XHZ.doAnimr(context, view, 220, XHZ.ANIM_FADE_OUT);
                    at.addListener(new ImageFadeoutThenRemove(tag));
                }
            }
        }
    }

    /**
     * Right answer in round 3: shows the hidden answer on the grid, scales it to 2x in 100 ms,
     * back to 1x in 100 ms, then holds 800 ms, about 1 s in all, with taps blocked. Only then are
     * the items removed and the answer clip started, which rounds 1 and 2 do at once.
     */
    void showGame3AnswerWithAnimation(){

        isCanClick =false;

        View zpFrame = findViewWithTag("EXAM_ZP_FRAME");

        View ansView = zpFrame.findViewWithTag("TAG_MI_ANSWER");
        ansView.setVisibility(View.VISIBLE);

        AnimatorSet aniAllSet = new AnimatorSet();

        AnimatorSet aniSet1 = new AnimatorSet();
        AnimatorSet aniSet2 = new AnimatorSet();
        AnimatorSet aniSet3 = new AnimatorSet();

        ObjectAnimator r1 = ObjectAnimator.ofFloat(ansView,"scaleX", 2);
        ObjectAnimator r2 = ObjectAnimator.ofFloat(ansView,"scaleY", 2);
        aniSet1.playTogether(r1,r2);
        aniSet1.setDuration(100);

        ObjectAnimator r3 = ObjectAnimator.ofFloat(ansView,"scaleX", 1);
        ObjectAnimator r4 = ObjectAnimator.ofFloat(ansView,"scaleY", 1);
        aniSet2.playTogether(r3,r4);
        aniSet2.setDuration(100);

        ObjectAnimator r5 = ObjectAnimator.ofFloat(ansView,"scaleX", 1);
        ObjectAnimator r6 = ObjectAnimator.ofFloat(ansView,"scaleY", 1);
        aniSet3.playTogether(r5,r6);
        aniSet3.setDuration(800);

        aniAllSet.playSequentially(aniSet1, aniSet2, aniSet3);
        aniAllSet.start();

        // The set runs over later frames, so the end listener added after start() still fires.
        aniAllSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {

                isCanClick =true;

                removeQuestionItems(mStep,mStep3);

                System.out.println("第" + mStep3 + "题回答正确");

                if (mStep3 <= mTargetCharCount) {
                    mStep2 = 3;
                    mVideoView.seekTo(mExamRightingMs[mStep-1][mStep3-1].beginMs);
                    mVideoView.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
            }
        });
    }

    /**
     * Each call posts one poll; VideoRunnable calls this at its end, so every poll schedules the
     * next with the current mRunnableDelayMs.
     */
    void checkVideoTimePoint() {
        mHandler.postDelayed(mRunnable, mRunnableDelayMs);
    }

    @Override
    public void resumeLayout() {
        super.resumeLayout();
    }

    @Override
    public void pauseLayout() {
        super.pauseLayout();
    }

    /**
     * Stops and resets the old player if it is playing, then returns a new prepared player that
     * has not been started; MediaPlayer.create returns null when creation fails.
     */
    public static MediaPlayer playExam2Effect(Context context,MediaPlayer mp,int resid){
        if (mp!=null && mp.isPlaying()) {
            mp.stop();
            mp.reset();
        }
        mp = MediaPlayer.create(context, resid);
        return mp;
    }

    public static MediaPlayer playExam2Effect(Context context,MediaPlayer mp,String filepath){
        if (mp!=null && mp.isPlaying()) {
            mp.stop();
            mp.reset();
        }

        // Returns null when the file is missing; VideoRunnable then pauses the video and shows a
        // toast.
        File soundFile = new File(filepath);

        if (!soundFile.exists()) {
            return null;
        }

        Uri uri = Uri.fromFile(soundFile);

        mp = MediaPlayer.create(context, uri);
        return mp;
    }

    /**
     * Also called by VideoRunnable just before the hand-over to CSongLayout.
     */
    @Override
    public void exitLayout() {
        // A null token removes every pending callback and message on mHandler. Dropping mRunnable
        // keeps later code from reposting it. The exam's own players are released.
        mHandler.removeCallbacksAndMessages(null);
        mRunnable = null;
        if (mSoundPlayer != null)
            mSoundPlayer.release();
        if (mWrongSoundPlayer != null)
            mWrongSoundPlayer.release();
        if (mExam2Player != null)
            mExam2Player.release();
    }

    /**
     * Polling state machine run on mHandler; every path except the hand-over reposts it, so
     * polling goes on until exitLayout.
     */
    class VideoRunnable implements Runnable{

        @Override
        public void run() {
            //有阻塞就先不继续
            if(((CourseLayout)getParent()).getIsHomeFrameShow()){
                // While the parent's home frame shows, nothing advances and the poll only repeats.
                mHandler.postDelayed(mRunnable, mRunnableDelayMs);
                return;
            }

            if(mVideoView != null){

                if(mStep == 1 || mStep == 2 || mStep == 3){

                    // Phase -1 is entered only at the start of round 2. The intro sound starts
                    // when the remaining lead-in equals its length, so both end together: with
                    // endMs 60000 and a 4000 ms sound, it starts at 56000. Phase 0 only waits for
                    // the completion listener to release the player and set phase 1.
                    if(mStep2 == -1){

                        if(mExam2Player == null || mVideoView.getCurrentPosition() >= (mExamMs[mStep-1].endMs - mExam2Player.getDuration())){

                            setTitleItem(mStep);
                            if (mExam2Player!=null) {
                                mExam2Player.start();
                                mStep2 = 0;
                                mExam2Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                    @Override
                                    public void onCompletion(MediaPlayer arg0) {
                                        mExam2Player.stop();
                                        mExam2Player.release();
                                        mExam2Player = null;
                                        mStep2 = 1;
                                    }
                                });
                            }else{
                                // With no intro player the video pauses and the toast shows; the
                                // phase stays -1, so this repeats on every poll.
                                mVideoView.pause();
                                XHZ.showAToast(context,"文件缺失 請刪除本課重新下載",false);
                            }
                        }
                    }else if(mStep2 == 1){

                        //播放完本关视频，开始答题

                        if(mVideoView.getCurrentPosition() >= mExamMs[mStep-1].endMs){

                            // Lead-in over: show question 1, then play its waiting clip, or keep
                            // the video paused when it has none.
                            mStep2 = 2;
                            mStep3 = 1;

                            setQuestionItem(mStep, mStep3);

                            if(mExamWaittingMs[mStep - 1][mStep3 - 1].beginMs!=0) {
                                mVideoView.seekTo(mExamWaittingMs[mStep - 1][mStep3 - 1].beginMs);
                                mVideoView.start();
                            }else
                                mVideoView.pause(true);//和playEffect重叠
                        }

                        // The title shows from 7 s before the lead-in ends; setTitleItem ignores
                        // repeat calls.
                        if(mVideoView.getCurrentPosition() >= mExamMs[mStep-1].endMs - 7000){
                            setTitleItem(mStep);
                        }

                    }else if(mStep2 == 2){ //第 2 種狀態 等待回答

                        // With a waiting clip: when it ends, one poll pauses and sets
                        // WAIT_ANIM_MS; the next poll, 3 s later, sees that value, repeats the
                        // prompt, restores NORMAL_TIME_MS and replays the clip, so the cycle is
                        // clip, 3 s pause, prompt.
                        if(mExamWaittingMs[mStep - 1][mStep3 - 1].beginMs!=0) {
                            if (mVideoView.getCurrentPosition() >= mExamWaittingMs[mStep - 1][mStep3 - 1].endMs) {

                                if (mRunnableDelayMs != WAIT_ANIM_MS) {//只是在等待
                                    mRunnableDelayMs = WAIT_ANIM_MS;
                                    mVideoView.pause(true);
                                } else {
                                    setQuePromptActionAndPlaySound(mStep, mStep3);
                                    mRunnableDelayMs = NORMAL_TIME_MS;
                                    mVideoView.seekTo(mExamWaittingMs[mStep - 1][mStep3 - 1].beginMs);
                                    mVideoView.start();
                                }
                            }
                        }else {//一直等待 但是会有Action
                            // Without a clip: the interval becomes WAIT_TIME_MS, and each later
                            // poll, every 5 s, repeats the prompt until a right tap resets the
                            // interval.
                            if (mRunnableDelayMs != WAIT_TIME_MS) {
                                mRunnableDelayMs = WAIT_TIME_MS;
                            } else {
                                setQuePromptActionAndPlaySound(mStep, mStep3);
                            }
                        }

                    }else if(mStep2 == 3){ //第 3 種狀態 回答結束長撥放回答視頻

                        // Answer clip over: show the next question, or leave the round after its
                        // last one.
                        if(mVideoView.getCurrentPosition() >= mExamRightingMs[mStep-1][mStep3-1].endMs){
                            //下一题题目动画 开始
                            if(mStep3 < mTargetCharCount){

                                mStep2 = 2;
                                mStep3 ++;

                                // Pauses before setQuestionItem plays the question sound, so the
                                // video's audio does not overlap it. With a waiting clip, the
                                // video goes to it, as for the first question.
                                if(mExamWaittingMs[mStep-1][mStep3-1].beginMs==0)
                                    mVideoView.pause(true);//和playEffect重叠
                                else
                                    mVideoView.seekTo(mExamWaittingMs[mStep-1][mStep3-1].beginMs);

                                setQuestionItem(mStep, mStep3);
                            }else if(mStep3 == mTargetCharCount){

                                // Last question of the round: the title is removed, the round
                                // advances, and phase 1 (or -1 when entering round 2) waits for
                                // the next lead-in's endMs; playback goes on from where the answer
                                // clip stopped, with no seek. After round 3 the video pauses and
                                // round 4 picks the closing clip.
                                XHZ.removeViewByTag(CExamLayout.this, "EXAM_TITLE");

                                mStep ++;
                                mStep2 = 1;
                                if(mStep == 2)
                                    mStep2 = -1;
                                if (mStep < 4) {
                                    mVideoView.start();

                                }
                                else{
                                    mVideoView.pause();

                                }
                            }
                        }
                    }
                }else if(mStep == 4){
                    //全部答完后播放进入儿歌的视频
                    if(mStep2 == 1){
                        // Closing clip 0 plays only when every question in all three rounds passed
                        // on its first tap, so 4 characters need 12 passes; otherwise clip 1
                        // plays.
                        if(mPassOnFirstCount >= mExamAllPassCount)
                            mVideoView.seekTo(mGoSongMs[0].beginMs);
                        else
                            mVideoView.seekTo(mGoSongMs[1].beginMs);
                        mVideoView.start();
                        mStep2 = 2;
                    }else if(mStep2 == 2){
                        if(mPassOnFirstCount >= mExamAllPassCount){
                            if(mVideoView.getCurrentPosition() >= mGoSongMs[0].endMs){
                                mStep2 = 3;
                                mStep ++;
                                // exitLayout drops pending polls and releases the players before
                                // the parent switches to CSongLayout, and the return skips the
                                // repost below.
                                exitLayout();
                                ((CourseLayout)getParent()).goNext(new CSongLayout(context, mVideoView, mHandler));
                                return;
                            }
                        }else if(mVideoView.getCurrentPosition() >= mGoSongMs[1].endMs){
                            mStep2 = 3;
                            mStep ++;
                            exitLayout();
                            ((CourseLayout)getParent()).goNext(new CSongLayout(context, mVideoView, mHandler));
                            return;
                        }
                    }
                }
            }

            // Reposts with the delay as the branches above may have changed it.
            checkVideoTimePoint();
        }
    }
}
