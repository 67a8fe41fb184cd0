/*
 * Draws an interactive 9x9 Kakuro board and applies the player's edits to the KakuroGameProgress
 * given through setGameProgress. Touches go through onTouchEvent to a gesture detector and a scale
 * detector. Taps and long presses are mapped back into a 100-unit board space to pick the watched
 * cell, while scrolls and pinches change the pan and zoom that onDraw applies. The editing methods
 * (fillAnwser, createAutoNote, clearCell, clearAll, clearWrongSolution) change cells of the play
 * board, push before/after snapshots onto the progress's step list and call invalidate; undo
 * restores those snapshots in batches marked by haveMore. The editing methods read gameProgress
 * without a null check, so setGameProgress must come first, and fitInWidth must be set before
 * touches are mapped.
 */
package com.alvinor.kakuro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;

import androidx.core.view.GestureDetectorCompat;

import com.alvinor.kakuro.R;
import com.alvinor.kakuro.model.User;
import com.alvinor.kakuro.model.kakuro.KakuroCellPlay;
import com.alvinor.kakuro.model.kakuro.KakuroConstraint;
import com.alvinor.kakuro.model.kakuro.KakuroGameProgress;
import com.alvinor.kakuro.model.kakuro.KakuroPlayStep;
import com.alvinor.kakuro.model.kakuro.KakuroPosition;
import com.alvinor.kakuro.util.ApplicationUtil;

import java.util.List;

/**
 * A ViewGroup that lays out no children. It is its own gesture listener, so mDetector delivers
 * taps, scrolls and long presses straight to the methods below.
 */
public class GameView extends ViewGroup implements GestureDetector.OnGestureListener {

    /**
     * Position of the last single tap in board units, after the centering margin, fit scale, zoom
     * and pan have been removed; onSingleTapUp writes it.
     */
    float touchX = 0f;
    float touchY = 0f;
    /**
     * Position of the last long press in the same board units, kept apart from the tap position;
     * onLongPress writes it.
     */
    float longTouchX = 0f;
    float longTouchY = 0f;
    KakuroGameProgress gameProgress;
    GameOverListener gameOverListener;
    ChangeWatchListener changeWatchListener;
    /**
     * The selected cell. The tap handlers only ever set it to a non-fixed cell, while
     * setWatchedPosition accepts any position. A null value means no selection: fillAnwser and
     * clearCell then do nothing, and drawing shows no highlight or tip.
     */
    KakuroPosition watchedPosition;
    RequestHintsListener requestHintsListener;
    /**
     * Zoom applied on top of the fit scale. It starts at 1, and onScale keeps it within 1 to 2.
     */
    private float mScaleFactor = 1.f;
    /**
     * Horizontal pan in board units, applied after the zoom in onDraw. onScroll and onScale clamp
     * it to [50/zoom - 100, 50/zoom], for example [-50, 50] at zoom 1 and [-75, 25] at zoom 2.
     */
    private float translateFactorX = 0f;
    /**
     * Vertical pan in board units, clamped to [height/2 * 100/fitInWidth / zoom - 125, 65/zoom].
     * For example, a 1200 px tall view with fitInWidth 1000 at zoom 1 gives [-65, 65].
     */
    private float translateFactorY = 0f;
    private GestureDetectorCompat mDetector;
    private ScaleGestureDetector mScaleDetector;
    long lastupdate = 0;
    double framerate = 0;
    /**
     * Pixel width that the 100 board units take at zoom 1; the board is centered horizontally with
     * a margin of (getWidth() - fitInWidth) / 2. Every touch mapping divides by it, so it has to
     * be set to a nonzero value first.
     */
    private float fitInWidth;

    public GameView(Context context) {
        super(context);
        mDetector = new GestureDetectorCompat(context, this);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // A ViewGroup skips onDraw by default; without this call the board would never be painted.
        setWillNotDraw(false);
    }

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDetector = new GestureDetectorCompat(context, this);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // This constructor, used when the view is inflated from layout XML, needs the same
        // detector setup and drawing flag as the one above.
        setWillNotDraw(false);
    }

    public RequestHintsListener getRequestHintsListener() {
        return requestHintsListener;
    }

    public void setRequestHintsListener(RequestHintsListener requestHintsListener) {
        this.requestHintsListener = requestHintsListener;
    }

    /**
     * Only stored by setUser and returned by getUser; nothing else in this class reads it.
     */
    User user;


    public float getFitInWidth() {
        return fitInWidth;
    }

    public void setFitInWidth(float fitInWidth) {
        this.fitInWidth = fitInWidth;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // onTouchEvent combines this result with the scale detector's result, so whether the down
        // event counts as handled also depends on that detector.
        return false;


    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        // Without a board there is nothing to select, so the tap is reported as unhandled.
        if (gameProgress == null) {
            return false;
        }
        float boardWidth = 100.f;

        // Converts screen pixels to board units at zoom 1; with fitInWidth 1000 this is 0.1 units
        // per pixel.
        float scaleFactor = boardWidth / this.fitInWidth;
        // This inverts onDraw's transform: remove the margin, scale to board units, undo the zoom,
        // then undo the pan. Example: view width 1080, fitInWidth 1000 (margin 40), zoom 1, pan 0,
        // tap at x 590 gives (590 - 40) * 0.1 = 55, which falls in column 4.
        touchX = (motionEvent.getX() - (getWidth() - this.fitInWidth) / 2.0f) * scaleFactor / this.mScaleFactor - this.translateFactorX;
        // There is no margin term here because onDraw only translates horizontally before scaling.
        touchY = motionEvent.getY() * scaleFactor / this.mScaleFactor - this.translateFactorY;

        // Taps outside the 9x9 grid give null; the selection then stays as it was, but the view
        // still redraws.
        KakuroPosition kakuroPosition = xyToBlockIndex(touchX, touchY);
        if (kakuroPosition != null) {
            KakuroCellPlay kakuroCellPlay;
            // The play board is indexed by row (y) first and by column (x) second.
            kakuroCellPlay = this.gameProgress.getKakuroBoardPlay().getValue().get(kakuroPosition.getY()).get(kakuroPosition.getX());
            // Fixed cells such as clue and block cells cannot be selected; the previous selection
            // stays.
            if (!kakuroCellPlay.isFixed()) {
                watchedPosition = kakuroPosition;
                if(getChangeWatchListener() != null) {
                    getChangeWatchListener().onChangeWatch();
                }

            }
        }


        // The view redraws and the tap is reported as handled even when nothing changed.
        invalidate();
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        Log.i("com.alvinor.kakuro", "panning");
        float scaleFactor = 100f / this.fitInWidth;
        // This lower bound simplifies to 50/zoom - 100 board units, because fitInWidth cancels
        // against scaleFactor.
        float scaledWidth = this.fitInWidth / 2f * scaleFactor / this.mScaleFactor - 100f;
        float widthRange = 50f / this.mScaleFactor;

        // The lower vertical bound depends on the view height. Example: height 1200, fitInWidth
        // 1000, zoom 1 gives 600 * 0.1 - 125 = -65.
        float scaledHeight = getHeight() / 2 * scaleFactor / this.mScaleFactor - 125f;
        float heightRange = 65f / this.mScaleFactor;

        // The value is first raised to the lower bound and then capped at the upper one, so the
        // upper bound wins if the two ever cross.
        this.translateFactorX = Math.min(widthRange, Math.max(scaledWidth, translateFactorX - v * scaleFactor / this.mScaleFactor));
        this.translateFactorY = Math.min(heightRange, Math.max(scaledHeight, translateFactorY - v1 * scaleFactor / this.mScaleFactor));


        invalidate();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {


        // The same pixel-to-board mapping as onSingleTapUp, stored in the long-press fields
        // instead.
        float boardWidth = 100f;
        float scaleFactor = boardWidth / this.fitInWidth;
        longTouchX = (motionEvent.getX() - (getWidth() - this.fitInWidth) / 2.0f) * scaleFactor / this.mScaleFactor - this.translateFactorX;
        longTouchY = motionEvent.getY() * scaleFactor / this.mScaleFactor - this.translateFactorY;


        // Before setGameProgress there is no board to look up, so no cell is watched.
        KakuroPosition kakuroPosition = xyToBlockIndex(longTouchX, longTouchY);
        if (kakuroPosition != null && this.gameProgress != null) {
            KakuroCellPlay kakuroCellPlay;
            kakuroCellPlay = this.gameProgress.getKakuroBoardPlay().getValue().get(kakuroPosition.getY()).get(kakuroPosition.getX());
            // As with a tap, only free cells become the watched cell.
            if (!kakuroCellPlay.isFixed()) {
                watchedPosition = kakuroPosition;
                if(getChangeWatchListener() != null) {
                    getChangeWatchListener().onChangeWatch();
                }
            }
        }


        invalidate();
        // The hint listener is called on every long press: with null when the press lands off the
        // board, and even when the cell is fixed or no progress is set.
        if(getRequestHintsListener() != null) {
            getRequestHintsListener().onRequestHints(xyToBlockIndex(longTouchX, longTouchY));
        }
    }

    public GameOverListener getGameOverListener() {
        return gameOverListener;
    }

    public void setGameOverListener(GameOverListener gameOverListener) {
        this.gameOverListener = gameOverListener;
    }

    public ChangeWatchListener getChangeWatchListener() {
        return changeWatchListener;
    }

    public void setChangeWatchListener(ChangeWatchListener changeWatchListener) {
        this.changeWatchListener = changeWatchListener;
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    /**
     * This does not redraw or reset the selection, pan or zoom; the new board appears on the next
     * invalidate.
     */
    public void setGameProgress(KakuroGameProgress gameProgress) {
        this.gameProgress = gameProgress;
    }

    public KakuroPosition getWatchedPosition() {
        return watchedPosition;
    }

    /**
     * No fixed-cell check and no redraw here, unlike the tap handlers.
     */
    public void setWatchedPosition(KakuroPosition watchedPosition) {
        this.watchedPosition = watchedPosition;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // draw a background
        Paint backgroundPaint = new Paint();
        // All paints in the drawing methods are created anew on every frame from color resources.
        backgroundPaint.setColor(getContext().getResources().getColor(R.color.transparent));
        Paint pureBlackPaint = new Paint();
        pureBlackPaint.setColor(getContext().getResources().getColor(R.color.black));
        super.onDraw(canvas);

        // With no board set, only the parent's drawing happens.
        if (this.gameProgress == null) {
            return;
        }

        // This outer save is matched by the final restore, so the transforms below do not leak
        // into later drawing.
        canvas.save();

        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);


        canvas.clipRect(0, 0, getWidth(), getHeight());

        // Centers the board horizontally; vertically it starts at the top of the view.
        canvas.translate((getWidth() - this.fitInWidth) / 2f, 0);

        // the board is drawn in a 100 unit wide coordinate space
        float scaleFactor = this.fitInWidth / 100f;
        canvas.scale(scaleFactor, scaleFactor);

        canvas.save();
        // Zoom first and pan second means the pan is measured in board units: its pixel shift is
        // translate * zoom * fitInWidth / 100.
        canvas.scale(this.mScaleFactor, this.mScaleFactor);
        canvas.translate(this.translateFactorX, this.translateFactorY);

        // Cells are drawn slightly smaller than their 11-unit slots, so this black square shows
        // through the 0.4-unit gaps as grid lines.
        canvas.drawRect(0,0,100f,100f,pureBlackPaint);

        drawKakuroBoard(canvas);
        // The tips are drawn in the same transformed space, below the board at y 105 to 125, so
        // they pan and zoom together with it.
        drawTips(canvas);

        canvas.restore();
        canvas.restore();
    }

    private void drawTips(Canvas canvas) {

        Paint whiteBackgroundPaint = new Paint();
        whiteBackgroundPaint.setColor(getContext().getResources().getColor(R.color.lightgrey));

        // A grey strip under the board, 90 units wide, holding the column and row tips.
        canvas.drawRect(5, 105, 95, 125, whiteBackgroundPaint);

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        int txtcolor = getContext().getResources().getColor(R.color.textblack);
        textPaint.setTextSize(3f);
        textPaint.setColor(txtcolor);

        canvas.drawText(getResources().getString(R.string.col), 7, 109, textPaint);
        canvas.drawText(getResources().getString(R.string.row), 7, 119, textPaint);

        // The labels are always shown; tip text only appears once a cell is selected.
        if(watchedPosition == null) {
            return;
        }

        // Every constraint whose range contains the selected cell adds its tip: column constraints
        // go to the upper lines and row constraints to the lower lines.
        for(KakuroConstraint kakuroConstraint : this.gameProgress.getKakuroBoard().getKakuroConstraints()) {
            for (KakuroPosition kakuroPosition : kakuroConstraint.getRange()) {
                if(kakuroPosition.getX() == watchedPosition.getX() && kakuroPosition.getY() == watchedPosition.getY()) {
                    String tips = ApplicationUtil.getContraintTip(kakuroConstraint.getRange().length, kakuroConstraint.getTotal());
                    // The tip string is split on commas. The first part goes on the base line and
                    // the second 4 units below it; any parts after the second are not drawn.
                    String[] tipparts = tips.split(",");
                    if(kakuroConstraint.isColumnContraint()) {
                        if (tipparts.length == 1) {
                            canvas.drawText(tipparts[0], 15, 109, textPaint);
                        }
                        else {
                            canvas.drawText(tipparts[0], 15, 109, textPaint);
                            canvas.drawText(tipparts[1], 15, 113, textPaint);
                        }
                    }
                    else {
                        if (tipparts.length == 1) {
                            canvas.drawText(tipparts[0], 15, 119, textPaint);
                        }
                        else {
                            canvas.drawText(tipparts[0], 15, 119, textPaint);
                            canvas.drawText(tipparts[1], 15, 123, textPaint);
                        }
                    }
                }
            }
        }

    }

    /**
     * isValue true places number as the cell's value, and isValue false toggles number as a pencil
     * note. All steps recorded by one call form an undo batch; isFromHint changes the batch
     * marking so that undo also goes back one step further.
     */
    public void fillAnwser(boolean isValue, String number, boolean isFromHint) {
        if(watchedPosition == null) {
            return;
        }
        // The cell is read without a fixed check; the tap handlers only ever select free cells.
        KakuroCellPlay kakuroCellPlay =
                this.gameProgress.getKakuroBoardPlay().getValue().get(watchedPosition.getY()).get(watchedPosition.getX());
        KakuroPlayStep step = new KakuroPlayStep();
        // A snapshot copy is taken because the live cell is changed in place below.
        KakuroCellPlay kakuroCellPlaybefore = new KakuroCellPlay();
        kakuroCellPlaybefore.getNotes().addAll(kakuroCellPlay.getNotes());
        kakuroCellPlaybefore.setPencil(kakuroCellPlay.isPencil());
        kakuroCellPlaybefore.setFixed(kakuroCellPlay.isFixed());
        kakuroCellPlaybefore.setValue(kakuroCellPlay.getValue());
        step.setBefore(kakuroCellPlaybefore);


        // affectedStep counts the steps recorded so far. Starting it at 1 for a hint makes every
        // step of this call carry haveMore true, so undo continues into the step recorded just
        // before this call.
        int affectedStep = 0;
        if(isFromHint) {
            affectedStep = 1;
        }

        if(isValue) {
            // Placing a value discards the cell's notes and leaves pencil mode.
            kakuroCellPlay.getNotes().clear();
            kakuroCellPlay.setPencil(false);
            // Entering the value the cell already holds clears it instead (for example, pressing 5
            // on a cell showing 5); notes are only pruned when a new value is placed.
            if(!number.equals(kakuroCellPlay.getValue())) {
                kakuroCellPlay.setValue(number);

                // For each constraint that contains the selected cell, the new number is removed
                // from the notes of the other cells in that constraint. Each changed cell gets its
                // own step.
                for (KakuroConstraint kakuroConstraint : this.gameProgress.getKakuroBoard().getKakuroConstraints()) {
                    for (KakuroPosition kakuroPosition : kakuroConstraint.getRange()) {
                        if (kakuroPosition.getX() == watchedPosition.getX() && kakuroPosition.getY() == watchedPosition.getY()) {
                            for (KakuroPosition toupdateKakuroPosition : kakuroConstraint.getRange()) {
                                // The comparison is by reference, so it skips only the selected
                                // cell's own entry in this range array.
                                if (toupdateKakuroPosition != kakuroPosition) {
                                    KakuroCellPlay kakuroCellPlaytoAffected =
                                            this.gameProgress.getKakuroBoardPlay().getValue().get(toupdateKakuroPosition.getY()).get(toupdateKakuroPosition.getX());
                                    KakuroPlayStep autoNotestep = new KakuroPlayStep();
                                    KakuroCellPlay kakuroCellPlayaffetedBefore = new KakuroCellPlay();
                                    kakuroCellPlayaffetedBefore.getNotes().addAll(kakuroCellPlaytoAffected.getNotes());
                                    kakuroCellPlayaffetedBefore.setPencil(kakuroCellPlaytoAffected.isPencil());
                                    kakuroCellPlayaffetedBefore.setFixed(kakuroCellPlaytoAffected.isFixed());
                                    kakuroCellPlayaffetedBefore.setValue(kakuroCellPlaytoAffected.getValue());
                                    autoNotestep.setBefore(kakuroCellPlayaffetedBefore);

                                    kakuroCellPlaytoAffected.getNotes().remove(number);

                                    KakuroCellPlay kakuroCellPlayaffetedAfter = new KakuroCellPlay();
                                    kakuroCellPlayaffetedAfter.getNotes().addAll(kakuroCellPlaytoAffected.getNotes());
                                    kakuroCellPlayaffetedAfter.setPencil(kakuroCellPlaytoAffected.isPencil());
                                    kakuroCellPlayaffetedAfter.setFixed(kakuroCellPlaytoAffected.isFixed());
                                    kakuroCellPlayaffetedAfter.setValue(kakuroCellPlaytoAffected.getValue());
                                    autoNotestep.setAfter(kakuroCellPlayaffetedAfter);
                                    autoNotestep.setPosition(
                                            new KakuroPosition(toupdateKakuroPosition.getX(), toupdateKakuroPosition.getY())
                                    );
                                    // A step is only recorded when the before and after snapshots
                                    // differ. The first recorded step gets haveMore false and
                                    // marks the oldest end of the batch.
                                    if(!autoNotestep.getAfter().equals(autoNotestep.getBefore())) {
                                        affectedStep++;
                                        this.gameProgress.steps.add(autoNotestep);
                                        if (affectedStep == 1) {
                                            autoNotestep.setHaveMore(false);
                                        } else {
                                            autoNotestep.setHaveMore(true);
                                        }
                                    }
                                }
                            }

                        }
                    }

                }


            }
            else {
                // The same value again empties the cell; notes and pencil were already cleared
                // above.
                kakuroCellPlay.setValue("");
            }
        }
        else {
            // Pencil mode drops any placed value and flips the note: it is removed if present and
            // added otherwise.
            kakuroCellPlay.setPencil(true);
            kakuroCellPlay.setValue("");
            if(kakuroCellPlay.getNotes().contains(number)) {
                kakuroCellPlay.getNotes().remove(number);
            }
            else {
                kakuroCellPlay.getNotes().add(number);
            }

        }

        // The after snapshot is read back from the board after all changes above have been
        // applied.
        KakuroCellPlay kakuroCellPlayafter = new KakuroCellPlay();
        kakuroCellPlayafter.getNotes().addAll(this.gameProgress.getKakuroBoardPlay().getValue().get(watchedPosition.getY()).get(watchedPosition.getX()).getNotes());
        kakuroCellPlayafter.setPencil(this.gameProgress.getKakuroBoardPlay().getValue().get(watchedPosition.getY()).get(watchedPosition.getX()).isPencil());
        kakuroCellPlayafter.setFixed(this.gameProgress.getKakuroBoardPlay().getValue().get(watchedPosition.getY()).get(watchedPosition.getX()).isFixed());
        kakuroCellPlayafter.setValue(this.gameProgress.getKakuroBoardPlay().getValue().get(watchedPosition.getY()).get(watchedPosition.getX()).getValue());
        step.setAfter(kakuroCellPlayafter);
        step.setPosition(new KakuroPosition(watchedPosition.getX(), watchedPosition.getY()));

        // The main step is counted and added last, so it is the newest step in the batch. Example:
        // auto-note steps A (haveMore false) and B (true), then this step (true); undo pops this
        // step, then B, then A, and stops.
        affectedStep++;
        if(affectedStep == 1) {
            step.setHaveMore(false);
        }
        else {
            step.setHaveMore(true);
        }

        this.gameProgress.steps.add(step);



        // A win is checked after every edit, including note toggles; finished is set and the
        // listener is called each time a call finds a solved board.
        if(checkedWin()) {
            this.gameProgress.finished = true;
            if(this.gameOverListener != null) {
                this.gameOverListener.onGameOver();
            }
        }
        invalidate();
    }


    /**
     * Paints all 81 cells in board units: fixed cells with their clue totals, and free cells with
     * selection highlights, either notes or a value, and conflict coloring in red.
     */
    private void drawKakuroBoard(Canvas canvas) {
        Paint paint = new Paint();

        TextPaint textPaintAnswer = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        int txtcolor = getContext().getResources().getColor(R.color.textblack);
        int conflictcolor = getContext().getResources().getColor(R.color.red);
        textPaintAnswer.setTextSize(8f);
        textPaintAnswer.setColor(txtcolor);
        textPaintAnswer.setTextAlign(Paint.Align.CENTER);

        TextPaint textPaintautoAnwer = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaintautoAnwer.setTextSize(3f);
        textPaintautoAnwer.setColor(txtcolor);
        textPaintautoAnwer.setTextAlign(Paint.Align.CENTER);

        TextPaint textPaintConstraint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        int constraintTextColor = getContext().getResources().getColor(R.color.white);
        textPaintConstraint.setTextSize(3.9f);
        textPaintConstraint.setColor(constraintTextColor);
        textPaintConstraint.setTextAlign(Paint.Align.CENTER);

        Paint line = new Paint();
        int boardcolor = getContext().getResources().getColor(R.color.white);
        int fixCellColor = getContext().getResources().getColor(R.color.fixCellBlue1);
        int fixCellConstraintColor = getContext().getResources().getColor(R.color.fixCellBlue2);
        line.setColor(getContext().getResources().getColor(R.color.black));
        line.setStrokeWidth(0.4f);

        Paint boundary = new Paint();
        boundary.setColor(getContext().getResources().getColor(R.color.selectCellBlue));
        boundary.setStyle(Paint.Style.STROKE);
        boundary.setStrokeWidth(1f);

        Paint linkedBoundary = new Paint();
        linkedBoundary.setColor(getContext().getResources().getColor(R.color.selectConstaintBlue));


        canvas.save();
        // With this half-unit offset, cell column gx is centered at 0.5 + 11*gx + 5.5; for
        // example, column 8 is centered at 94 and its drawn edge ends at 99.3.
        canvas.translate(0.5f, 0.5f);

        for (int gridY = 0; gridY < 9; gridY++) {
            for (int gridX = 0; gridX < 9; gridX++) {
                canvas.save();
                // Each cell is drawn around its own center, so all offsets below are relative to
                // that center.
                canvas.translate((11f * gridX) + 5.5f, (11f * gridY) + 5.5f);

                if (gameProgress.getKakuroBoardPlay().getValue().get(gridY).get(gridX).isFixed()) {

                    boolean isRelatedToconstraintBlock
                            = false;
                    // Checks whether any constraint has its clue at this cell.
                    for (KakuroConstraint kakuroConstraint : gameProgress.getKakuroBoard().getKakuroConstraints()) {
                        KakuroPosition kakuroPosition = kakuroConstraint.getContraintPosition();
                        if (kakuroPosition.getX() == gridX && kakuroConstraint.getContraintPosition().getY() == gridY) {
                            isRelatedToconstraintBlock = true;
                        }
                    }

                    // Clue cells get a fill and a diagonal from top-left to bottom-right; other
                    // fixed cells get a plain fill in the second color.
                    if (isRelatedToconstraintBlock == true) {
                        paint.setColor(fixCellColor);
                        canvas.drawRect(
                                -5.3f,
                                -5.3f,
                                5.3f,
                                5.3f,
                                paint
                        );
                        canvas.drawLine(
                                -5.3f, -5.3f, 5.3f, 5.3f, line
                        );
                    }
                    else {
                        paint.setColor(fixCellConstraintColor);
                        canvas.drawRect(
                                -5.3f,
                                -5.3f,
                                5.3f,
                                5.3f,
                                paint
                        );
                    }

                    // Column totals are drawn in the lower-left triangle under the diagonal and
                    // row totals in the upper-right; a cell that is the clue for both shows both
                    // numbers.
                    for (KakuroConstraint kakuroConstraint : gameProgress.getKakuroBoard().getKakuroConstraints()) {
                        KakuroPosition kakuroPosition = kakuroConstraint.getContraintPosition();
                        if (kakuroPosition.getX() == gridX && kakuroConstraint.getContraintPosition().getY() == gridY) {
                            Rect textbbox = new Rect();
                            String text = String.valueOf(kakuroConstraint.getTotal());
                            textPaintConstraint.getTextBounds(text, 0, text.length(), textbbox);
                            if (kakuroConstraint.isColumnContraint()) {
                                canvas.drawText(text,
                                        -3f + 0.4f, (4.8f - 0.4f), textPaintConstraint);
                            }
                            else {
                                canvas.drawText(text,
                                        3f - 0.4f, (-1.1999999f), textPaintConstraint);
                            }
                        }
                    }

                }
                else {
                    paint.setColor(boardcolor);
                    canvas.drawRect(-5.3f, -5.3f,
                            5.3f, 5.3f, paint);

                    // A free cell that shares a constraint with the selected cell is filled with
                    // the linked color. The break stops after the first shared constraint, so the
                    // fill happens once; the selected cell itself also qualifies.
                    if(watchedPosition != null) {
                        for (KakuroConstraint kakuroConstraint : gameProgress.getKakuroBoard().getKakuroConstraints()) {
                            boolean lockgridX = false;
                            boolean lockWatchedPositions = false;
                            for (KakuroPosition kakuroPosition : kakuroConstraint.getRange()) {
                                if (kakuroPosition.getX() == gridX && kakuroPosition.getY() == gridY) {
                                    lockgridX = true;
                                }
                                if (kakuroPosition.getX() == watchedPosition.getX() && kakuroPosition.getY() == watchedPosition.getY()) {
                                    lockWatchedPositions = true;
                                }
                            }
                            if (lockgridX == true && lockWatchedPositions == true) {
                                canvas.drawRect(-5.3f, -5.3f,
                                        5.3f, 5.3f, linkedBoundary);
                                break;
                            }
                        }
                    }

                    // The selection outline is drawn after the fill so it stays visible on top of
                    // it.
                    if (watchedPosition != null) {
                        if (watchedPosition.getX() == gridX && watchedPosition.getY() == gridY) {
                            canvas.drawRect(-4.9f, -4.9f, 4.9f, 4.9f, boundary);
                        }
                    }


                    // Pencil cells show only their notes; a placed value is not drawn for them.
                    if (gameProgress.getKakuroBoardPlay().getValue().get(gridY).get(gridX).isPencil()) {
                        List<String> grid2Values = gameProgress.getKakuroBoardPlay().getValue().get(gridY).get(gridX).getNotes();
                        // Notes are laid out 3x3 by digit. x is ((v-1) % 3 - 1) * 3.3 and y is
                        // ((v-1) / 3 - 1) * 3.3 + 1.2, so 1 sits top-left at (-3.3, -2.1), 5 in
                        // the middle at (0, 1.2) and 9 bottom-right at (3.3, 4.5).
                        for (int value = 1; value <= 9; value++) {
                            if (grid2Values.contains(String.valueOf(value))) {
                                // a note is a conflict when another cell of the same constraint already holds it
                                String answerValuePuzzle = String.valueOf(value);
                                boolean isConflict = false;
                                for (KakuroConstraint kakuroConstraint : gameProgress.getKakuroBoard().getKakuroConstraints()) {
                                    for (KakuroPosition kakuroPosition : kakuroConstraint.getRange()) {
                                        if (kakuroPosition.getX() == gridX && kakuroPosition.getY() == gridY) {
                                            for (KakuroPosition toupdateKakuroPosition : kakuroConstraint.getRange()) {
                                                if (toupdateKakuroPosition != kakuroPosition) {
                                                    List<KakuroCellPlay> kakuroRowPlay = gameProgress.getKakuroBoardPlay().getValue().get(toupdateKakuroPosition.getY());
                                                    KakuroCellPlay aimsCell = kakuroRowPlay.get(toupdateKakuroPosition.getX());
                                                    if(aimsCell.getValue().equals(answerValuePuzzle)) {
                                                        isConflict = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                Rect textbbox = new Rect();
                                textPaintautoAnwer.getTextBounds(answerValuePuzzle, 0, answerValuePuzzle.length(), textbbox);

                                // The note paint is shared across notes, so its color has to be
                                // set for every note.
                                if (isConflict == true) {
                                    textPaintautoAnwer.setColor(conflictcolor);
                                } else {
                                    textPaintautoAnwer.setColor(txtcolor);
                                }
                                canvas.drawText(answerValuePuzzle,
                                        ((value - 1) % 3f - 1f) * 3.3f,
                                        ((value - 1) / 3 - 1) * 3.3f + 1.2f, textPaintautoAnwer);
                            }
                        }
                    } else {
                        // A value cell is red if its value repeats within a constraint, or if a
                        // fully filled constraint misses its total.
                        String answerValuePuzzle = gameProgress.getKakuroBoardPlay().getValue().get(gridY).get(gridX).getValue();
                        boolean isConflict = false;


                        // The duplicate check compares strings, so an empty cell matches any other
                        // empty cell; that only colors text that has nothing to draw.
                        for (KakuroConstraint kakuroConstraint : gameProgress.kakuroBoard.getKakuroConstraints()) {
                            for (KakuroPosition kakuroPosition : kakuroConstraint.getRange()) {
                                if (kakuroPosition.getX() == gridX && kakuroPosition.getY() == gridY) {
                                    for (KakuroPosition toupdateKakuroPosition : kakuroConstraint.getRange()) {
                                        if (toupdateKakuroPosition != kakuroPosition) {
                                            List<KakuroCellPlay> kakuroRowPlay = gameProgress.getKakuroBoardPlay().getValue().get(toupdateKakuroPosition.getY());
                                            KakuroCellPlay aimsCell = kakuroRowPlay.get(toupdateKakuroPosition.getX());
                                            if(answerValuePuzzle.equals(aimsCell.getValue())) {
                                                isConflict = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // The sum check only applies once every cell of the constraint holds a
                        // placed value. Example: a two-cell constraint with total 4 holding 1 and
                        // 2 sums to 3, so both cells turn red.
                        for (KakuroConstraint kakuroConstraint : gameProgress.getKakuroBoard().getKakuroConstraints()) {
                            for (KakuroPosition kakuroPosition : kakuroConstraint.getRange()) {
                                if (kakuroPosition.getX() == gridX && kakuroPosition.getY() == gridY) {
                                    int total = 0;
                                    int targetTotal = 0;
                                    boolean allIsNotPencil = true;
                                    for (KakuroPosition toupdateKakuroPosition : kakuroConstraint.getRange()) {
                                        List<KakuroCellPlay> kakuroRowPlay = gameProgress.getKakuroBoardPlay().getValue().get(toupdateKakuroPosition.getY());
                                        KakuroCellPlay aimsCell = kakuroRowPlay.get(toupdateKakuroPosition.getX());
                                        targetTotal = kakuroConstraint.getTotal();
                                        // Pencil or empty cells mark the constraint as incomplete;
                                        // placed values are parsed as integers.
                                        if (!aimsCell.isPencil() && !"".equals(aimsCell.getValue())) {
                                            total += Integer.parseInt(aimsCell.getValue());
                                        } else {
                                            allIsNotPencil = false;
                                        }

                                    }
                                    if (allIsNotPencil == true && total != targetTotal) {
                                        isConflict = true;
                                    }
                                }
                            }
                        }


                        Rect textbbox = new Rect();
                        textPaintAnswer.getTextBounds(answerValuePuzzle, 0, answerValuePuzzle.length(), textbbox);
                        // Both branches draw the value centered at the same spot, with a baseline
                        // at y 3.3; only the color differs.
                        if (isConflict == true) {
                            textPaintAnswer.setColor(conflictcolor);
                            canvas.drawText(answerValuePuzzle, 0 + 0.2f, (9f / 2f) - 2f + 0.8f, textPaintAnswer);
                        } else {
                            textPaintAnswer.setColor(txtcolor);
                            canvas.drawText(answerValuePuzzle, 0 + 0.2f, (9f / 2f) - 2f + 0.8f, textPaintAnswer);
                        }
                    }
                }


                canvas.restore();


            }
        }
        canvas.restore();
    }

    private void drawTouch(Canvas canvas) {

        int textColor = getContext().getResources().getColor(R.color.white);

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(2f);
        textPaint.setColor(textColor);

        String xx = String.format("%.2f", longTouchX);
        Rect textbbox = new Rect();
        textPaint.getTextBounds(xx, 0, xx.length(), textbbox);
        canvas.drawText(xx, 0, textbbox.height(), textPaint);

        String yy = String.format("%.2f", longTouchY);
        canvas.drawText(yy, 10, textbbox.height(), textPaint);

        String xx1 = String.format("%.2f", touchX);
        canvas.drawText(xx1, 20, textbbox.height(), textPaint);

        String yy1 = String.format("%.2f", touchY);
        canvas.drawText(yy1, 30, textbbox.height(), textPaint);

    }

    private void drawFrameRate(Canvas canvas) {

        int textColor = getContext().getResources().getColor(R.color.white);

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(2f);
        textPaint.setColor(textColor);


        long now = System.currentTimeMillis();
        if (lastupdate == 0) {
            lastupdate = now;
        } else {
            framerate = (framerate * 0.99 + 1000.0 / (now - lastupdate) * 0.01);
            lastupdate = now;
        }
        String xx = String.format("%.2f", framerate);
        Rect textbbox = new Rect();
        textPaint.getTextBounds(xx, 0, xx.length(), textbbox);
        canvas.drawText(xx, 94, textbbox.height(), textPaint);

    }

    /**
     * Pinch zoom that keeps the board point under the pinch focus still, then clamps the pan to
     * the same bounds onScroll uses.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            Log.i("com.alvinor.kakuro", "scaling");
            float prevScaleFactor = GameView.this.mScaleFactor;
            float prevTranslateX = GameView.this.translateFactorX;
            float prevTranslateY = GameView.this.translateFactorY;

            // The detector's factor is relative to the previous scale event, so multiplying
            // accumulates the zoom over the gesture.
            GameView.this.mScaleFactor *= detector.getScaleFactor();
            GameView.this.mScaleFactor = Math.max(1.f, Math.min(GameView.this.mScaleFactor, 2.0f));

            float scaleFactor = 100f / GameView.this.fitInWidth;


            float scaledFocusX = detector.getFocusX();
            float scaledFocusY = detector.getFocusY();

            float scaledWidth = 50f / GameView.this.mScaleFactor;
            float scaledXmax = GameView.this.fitInWidth / 2f * scaleFactor / GameView.this.mScaleFactor - 100f;


            // keep the focus point in place while zooming
            float recenterToScreenWidth = (getWidth() - GameView.this.fitInWidth) / 2f;
            // The focus x in board units at zoom 1, measured from the board's left edge.
            float finalRecenterPositionToScreenWidth = (scaledFocusX - recenterToScreenWidth) * scaleFactor;
            // The pan change keeps the same board point under the finger. Example: focus 50 units
            // in, zoom going from 1 to 2 gives 50 * (0.5 - 1) = -25; with pan 0 the point was at
            // 50 before and is at 50/2 + 25 = 50 after.
            float actualUseScreen = finalRecenterPositionToScreenWidth * (1 / GameView.this.mScaleFactor - 1 / prevScaleFactor);

            float newpostion = prevTranslateX + actualUseScreen;

            // The result is clamped with the same horizontal bounds as onScroll.
            GameView.this.translateFactorX = Math.min(
                    scaledWidth,
                    Math.max(
                            scaledXmax,
                            newpostion
                    )
            );

            // The vertical step repeats the calculation without a margin, since the board is not
            // centered vertically.
            float scaledHeight = getHeight() / 2 * scaleFactor / GameView.this.mScaleFactor - 125f;
            float heightRange = 65f / GameView.this.mScaleFactor;
            float finalRecenterPositionToScreenHeight = scaledFocusY
                    * scaleFactor;
            float actualUseScreenHeight = finalRecenterPositionToScreenHeight * (1 / GameView.this.mScaleFactor - 1 / prevScaleFactor);

            float newpostionHeight = prevTranslateY + actualUseScreenHeight;

            GameView.this.translateFactorY = Math.min(
                    heightRange,
                    Math.max(
                            scaledHeight,
                            newpostionHeight
                    )
            );

            invalidate();
            return true;
        }
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Both detectors see every event. The scale detector runs first, and the event counts as
        // handled if either detector reports it.
        boolean scaleHandled = mScaleDetector.onTouchEvent(event);
        boolean gestureHandled = mDetector.onTouchEvent(event);

        return gestureHandled || scaleHandled;
    }

    private KakuroPosition xyToBlockIndex(float x, float y) {
        // Cells occupy 11-unit slots starting at 0.5. Example: x 28 gives floor(27.5 / 11) = 2; x
        // 0.3 gives -1 and x 99.6 gives 9, and both return null.
        int xx = (int) Math.round(Math.floor((x - 0.5f) / (11f)));
        int yy = (int) Math.round(Math.floor((y - 0.5f) / (11f)));
        if (xx < 0 || xx > 8 ||
                yy < 0 || yy > 8) {
            return null;
        }
        return new KakuroPosition(xx, yy);
    }

    /**
     * Fills the notes of every free cell that has no placed value with the candidates allowed by
     * its constraints, and places a value when only one candidate remains. All cells changed by
     * one call form a single undo batch.
     */
    public void createAutoNote() {
        int affectedStep = 0;
        for (int gridY = 0; gridY < 9; gridY++) {
            for (int gridX = 0; gridX < 9; gridX++) {
                KakuroCellPlay playCell = this.gameProgress.getKakuroBoardPlay().getValue().get(gridY).get(gridX);

                if (!playCell.isFixed()) {
                    // Cells holding a placed value keep it; only pencil or empty cells are
                    // recomputed.
                    if (playCell.isPencil() || "".equals(playCell.getValue())) {
                        KakuroPlayStep autoNotestep = new KakuroPlayStep();
                        KakuroCellPlay kakuroCellPlaytoAffectedbefore = new KakuroCellPlay();
                        kakuroCellPlaytoAffectedbefore.getNotes().addAll(playCell.getNotes());
                        kakuroCellPlaytoAffectedbefore.setPencil(playCell.isPencil());
                        kakuroCellPlaytoAffectedbefore.setFixed(playCell.isFixed());
                        kakuroCellPlaytoAffectedbefore.setValue(playCell.getValue());
                        autoNotestep.setBefore(kakuroCellPlaytoAffectedbefore);

                        // reset the notes to 1 to 9
                        playCell.getNotes().clear();
                        playCell.getNotes().add("1");
                        playCell.getNotes().add("2");
                        playCell.getNotes().add("3");
                        playCell.getNotes().add("4");
                        playCell.getNotes().add("5");
                        playCell.getNotes().add("6");
                        playCell.getNotes().add("7");
                        playCell.getNotes().add("8");
                        playCell.getNotes().add("9");
                        playCell.setPencil(true);


                        // Digits already placed in any cell that shares a constraint with this one
                        // are removed from its notes.
                        for (KakuroConstraint kakuroConstraint : this.gameProgress.getKakuroBoard().getKakuroConstraints()) {
                            for (KakuroPosition kakuroPosition : kakuroConstraint.getRange()) {
                                if (kakuroPosition.getX() == gridX && kakuroPosition.getY() == gridY) {
                                    for (KakuroPosition toupdateKakuroPosition : kakuroConstraint.getRange()) {
                                        if (toupdateKakuroPosition != kakuroPosition) {
                                            KakuroCellPlay kakuroCellPlaytoAffected =
                                                    this.gameProgress.getKakuroBoardPlay().getValue().get(toupdateKakuroPosition.getY()).get(toupdateKakuroPosition.getX());
                                            // Other cells in pencil mode or still empty constrain
                                            // nothing here.
                                            if (kakuroCellPlaytoAffected.isPencil() || "".equals(kakuroCellPlaytoAffected.getValue())) {
                                                continue;
                                            }

                                            playCell.getNotes().remove(kakuroCellPlaytoAffected.getValue());
                                        }
                                    }

                                }
                            }

                        }

                        for (KakuroConstraint kakuroConstraint : this.gameProgress.getKakuroBoard().getKakuroConstraints()) {
                            for (KakuroPosition kakuroPosition : kakuroConstraint.getRange()) {
                                if (kakuroPosition.getX() == gridX && kakuroPosition.getY() == gridY) {


                                    // The returned int is read as a bitmask in which bit k keeps
                                    // digit k+1. Every constraint containing the cell removes the
                                    // digits its mask lacks, so the notes end up as the
                                    // intersection of all masks.
                                    int combinationValues = ApplicationUtil.getContraintValuesb(kakuroConstraint.getRange().length,
                                            kakuroConstraint.getTotal());

                                    for (int k = 0; k < 9; k++) {
                                        // Example: a mask of 3 (bits 0 and 1 set) keeps only 1 and
                                        // 2 and removes 3 to 9.
                                        if (((combinationValues >> k) & 1) == 0) {
                                            playCell.getNotes().remove(String.valueOf(k + 1));
                                        }
                                    }
                                }
                            }

                        }

                        for (KakuroConstraint kakuroConstraint : this.gameProgress.getKakuroBoard().getKakuroConstraints()) {

                            // isLast stays true only if every other cell of this constraint holds
                            // a placed value.
                            boolean isLast = true;
                            for (KakuroPosition kakuroPosition : kakuroConstraint.getRange()) {
                                if (kakuroPosition.getX() == gridX && kakuroPosition.getY() == gridY) {
                                    int restNumber = kakuroConstraint.getTotal();
                                    for (KakuroPosition toupdateKakuroPosition : kakuroConstraint.getRange()) {
                                        if (toupdateKakuroPosition != kakuroPosition) {
                                            KakuroCellPlay kakuroCellPlaytoAffected =
                                                    this.gameProgress.getKakuroBoardPlay().getValue().get(toupdateKakuroPosition.getY()).get(toupdateKakuroPosition.getX());
                                            if (kakuroCellPlaytoAffected.isPencil() || "".equals(kakuroCellPlaytoAffected.getValue())) {
                                                isLast = false;
                                                continue;
                                            }

                                            // Example: a total of 10 over three cells where the
                                            // other two hold 2 and 5 leaves a remainder of 3, so 3
                                            // becomes the only note.
                                            restNumber = restNumber - Integer.parseInt(kakuroCellPlaytoAffected.getValue());

                                        }
                                    }
                                    // The remainder becomes the only note when it is a digit. It
                                    // is out of range, even zero or negative, when the placed
                                    // values already exceed the total; the notes then stay.
                                    if (isLast == true && restNumber >= 1 && restNumber <= 9) {
                                        playCell.getNotes().clear();
                                        playCell.getNotes().add(String.valueOf(restNumber));
                                    }

                                }
                            }
                        }
                        // A single remaining note becomes the value. Cells are visited row by row,
                        // so a value placed here counts as placed for the cells of the same
                        // constraint that come later in this pass, but earlier cells are not
                        // revisited.
                        if (playCell.getNotes().size() == 1) {
                            playCell.setPencil(false);
                            playCell.setValue((playCell.getNotes().get(0)));
                            playCell.getNotes().remove(0);
                        }


                        KakuroCellPlay kakuroCellPlaytoAffectedAfter = new KakuroCellPlay();
                        kakuroCellPlaytoAffectedAfter.getNotes().addAll(playCell.getNotes());
                        kakuroCellPlaytoAffectedAfter.setPencil(playCell.isPencil());
                        kakuroCellPlaytoAffectedAfter.setFixed(playCell.isFixed());
                        kakuroCellPlaytoAffectedAfter.setValue(playCell.getValue());
                        autoNotestep.setAfter(kakuroCellPlaytoAffectedAfter);

                        autoNotestep.setPosition(
                                new KakuroPosition(gridX, gridY)
                        );

                        // As in fillAnwser, only changed cells are recorded, and the first
                        // recorded step marks the oldest end of the batch.
                        if (!autoNotestep.getAfter().equals(autoNotestep.getBefore())) {
                            affectedStep++;
                            this.gameProgress.steps.add(autoNotestep);
                            if (affectedStep == 1) {
                                autoNotestep.setHaveMore(false);
                            } else {
                                autoNotestep.setHaveMore(true);
                            }
                        }

                    }
                }
            }
        }
        // Placing values here can complete the board, so the same win handling as fillAnwser
        // follows.
        if (checkedWin()) {
            this.gameProgress.finished = true;
            if (this.gameOverListener != null) {
                this.gameOverListener.onGameOver();
            }
        }
        invalidate();
    }

    /**
     * Empties every filled non-pencil cell whose value differs from its solution, as one undo
     * batch. Returns whether anything changed. Fixed cells are included when their value does not
     * match their solution.
     */
    public boolean clearWrongSolution() {
        boolean changed = false;
        int affectedStep = 0;
        for (int gridY = 0; gridY < 9; gridY++) {
            for (int gridX = 0; gridX < 9; gridX++) {
                KakuroCellPlay playCell = this.gameProgress.getKakuroBoardPlay().getValue().get(gridY).get(gridX);
                // Cells whose value equals their solution are left alone; the check below also
                // leaves pencil cells and empty cells untouched.
                if (!playCell.getValue().equals(playCell.getSolution())) {
                    if (!playCell.isPencil() && !"".equals(playCell.getValue())) {
                        // The first cleared cell gets haveMore false and the later ones true, so a
                        // single undo restores every cleared cell.
                        affectedStep++;

                        KakuroPlayStep step = new KakuroPlayStep();
                        if (affectedStep == 1) {
                            step.setHaveMore(false);
                        } else {
                            step.setHaveMore(true);
                        }

                        KakuroCellPlay kakuroCellPlaybefore = new KakuroCellPlay();
                        kakuroCellPlaybefore.getNotes().addAll(playCell.getNotes());
                        kakuroCellPlaybefore.setPencil(playCell.isPencil());
                        kakuroCellPlaybefore.setFixed(playCell.isFixed());
                        kakuroCellPlaybefore.setValue(playCell.getValue());
                        step.setBefore(kakuroCellPlaybefore);

                        // A cleared cell ends up empty, out of pencil mode and without notes.
                        playCell.getNotes().clear();
                        playCell.setPencil(false);
                        playCell.setValue("");

                        KakuroCellPlay kakuroCellPlayafter = new KakuroCellPlay();
                        kakuroCellPlayafter.getNotes().addAll(playCell.getNotes());
                        kakuroCellPlayafter.setPencil(playCell.isPencil());
                        kakuroCellPlayafter.setFixed(playCell.isFixed());
                        kakuroCellPlayafter.setValue(playCell.getValue());
                        step.setAfter(kakuroCellPlayafter);
                        step.setPosition(new KakuroPosition(gridX, gridY));


                        this.gameProgress.steps.add(step);
                        changed = true;
                    }
                }
            }
        }
        invalidate();
        return changed;
    }

    /**
     * Returns true only if every free cell holds a placed value that appears nowhere else in any
     * of its constraints, and every constraint containing it sums exactly to its total once all
     * its cells are filled.
     */
    private boolean checkedWin() {
        for (int gridY = 0; gridY < 9; gridY++) {
            for (int gridX = 0; gridX < 9; gridX++) {
                KakuroCellPlay playCell = this.gameProgress.getKakuroBoardPlay().getValue().get(gridY).get(gridX);
                // player isn't need to solve fix cell. just skip it.
                if (!playCell.isFixed()) {
                    // Any pencil or empty free cell means the board is not solved.
                    if (playCell.isPencil() || "".equals(playCell.getValue())) {
                        return false;
                    }


                    for (KakuroConstraint kakuroConstraint : this.gameProgress.getKakuroBoard().getKakuroConstraints()) {
                        for (KakuroPosition kakuroPosition : kakuroConstraint.getRange()) {
                            if (kakuroPosition.getX() == gridX && kakuroPosition.getY() == gridY) {
                                for (KakuroPosition toupdateKakuroPosition : kakuroConstraint.getRange()) {
                                    if (toupdateKakuroPosition != kakuroPosition) {

                                        KakuroCellPlay kakuroCellPlaytoAffected =
                                                this.gameProgress.getKakuroBoardPlay().getValue().get(toupdateKakuroPosition.getY()).get(toupdateKakuroPosition.getX());

                                        // A repeated digit within a shared constraint fails the
                                        // win.
                                        if (playCell.getValue().equals(kakuroCellPlaytoAffected.getValue())) {
                                            return false;
                                        }


                                    }
                                }

                            }
                        }

                    }

                    // A constraint is only summed once all its cells hold placed values; when this
                    // cell's check skips an incomplete constraint, the unfilled cell returns false
                    // on its own turn.
                    for (KakuroConstraint kakuroConstraint : this.gameProgress.getKakuroBoard().getKakuroConstraints()) {
                        for (KakuroPosition kakuroPosition : kakuroConstraint.getRange()) {
                            if (kakuroPosition.getX() == gridX && kakuroPosition.getY() == gridY) {
                                int total = 0;
                                int targetTotal = 0;
                                boolean allIsNotPencil = true;
                                for (KakuroPosition toupdateKakuroPosition : kakuroConstraint.getRange()) {
                                    KakuroCellPlay kakuroCellPlaytoAffected =
                                            this.gameProgress.getKakuroBoardPlay().getValue().get(toupdateKakuroPosition.getY()).get(toupdateKakuroPosition.getX());
                                    targetTotal = kakuroConstraint.getTotal();
                                    if (!kakuroCellPlaytoAffected.isPencil() && !"".equals(kakuroCellPlaytoAffected.getValue())) {
                                        total += Integer.parseInt(kakuroCellPlaytoAffected.getValue());
                                    } else {
                                        allIsNotPencil = false;
                                    }

                                }
                                if (allIsNotPencil == true && total != targetTotal) {
                                    return false;
                                }
                            }
                        }
                    }


                }

            }
        }
        return true;
    }

    /**
     * Pops and restores steps from the newest end until a step with haveMore false, or the list,
     * runs out; an empty list leaves the board untouched and does not redraw.
     */
    public void undo() {
        if (this.gameProgress.steps.size() > 0) {
            while (true) {
                KakuroPlayStep step = this.gameProgress.steps.pollLast();
                // The before snapshot is written into the live cell field by field: notes, value,
                // fixed and pencil.
                this.gameProgress.getKakuroBoardPlay().getValue().get(step.getPosition().getY()).get(step.getPosition().getX()).getNotes().clear();
                this.gameProgress.getKakuroBoardPlay().getValue().get(step.getPosition().getY()).get(step.getPosition().getX()).getNotes().addAll(step.getBefore().getNotes());
                this.gameProgress.getKakuroBoardPlay().getValue().get(step.getPosition().getY()).get(step.getPosition().getX()).setValue(step.getBefore().getValue());
                this.gameProgress.getKakuroBoardPlay().getValue().get(step.getPosition().getY()).get(step.getPosition().getX()).setFixed(step.getBefore().isFixed());
                this.gameProgress.getKakuroBoardPlay().getValue().get(step.getPosition().getY()).get(step.getPosition().getX()).setPencil(step.getBefore().isPencil());

                // Looping continues while the popped step has haveMore true and steps remain.
                // Example: a clearAll batch A (false), B (true), C (true) pops C, then B, then A,
                // and stops.
                if (!(step.getHaveMore() == true && this.gameProgress.steps.size() != 0)) {
                    break;
                }
            }
            invalidate();
        }
    }

    /**
     * Empties the selected free cell and records one step.
     */
    public void clearCell() {
        // With no selection or a fixed selection nothing is recorded, but the view still redraws.
        if (watchedPosition != null) {
            if (!this.gameProgress.getKakuroBoardPlay().getValue().get(watchedPosition.getY()).get(watchedPosition.getX()).isFixed()) {

                KakuroPlayStep step = new KakuroPlayStep();
                KakuroCellPlay kakuroCellPlaybefore = new KakuroCellPlay();
                kakuroCellPlaybefore.getNotes().addAll(this.gameProgress.getKakuroBoardPlay().getValue().get(watchedPosition.getY()).get(watchedPosition.getX()).getNotes());
                kakuroCellPlaybefore.setPencil(this.gameProgress.getKakuroBoardPlay().getValue().get(watchedPosition.getY()).get(watchedPosition.getX()).isPencil());
                kakuroCellPlaybefore.setFixed(this.gameProgress.getKakuroBoardPlay().getValue().get(watchedPosition.getY()).get(watchedPosition.getX()).isFixed());
                kakuroCellPlaybefore.setValue(this.gameProgress.getKakuroBoardPlay().getValue().get(watchedPosition.getY()).get(watchedPosition.getX()).getValue());
                step.setBefore(kakuroCellPlaybefore);


                this.gameProgress.getKakuroBoardPlay().getValue().get(watchedPosition.getY()).get(watchedPosition.getX()).getNotes().clear();
                this.gameProgress.getKakuroBoardPlay().getValue().get(watchedPosition.getY()).get(watchedPosition.getX()).setPencil(false);
                this.gameProgress.getKakuroBoardPlay().getValue().get(watchedPosition.getY()).get(watchedPosition.getX()).setValue("");


                KakuroCellPlay kakuroCellPlayafter = new KakuroCellPlay();
                kakuroCellPlayafter.getNotes().addAll(this.gameProgress.getKakuroBoardPlay().getValue().get(watchedPosition.getY()).get(watchedPosition.getX()).getNotes());
                kakuroCellPlayafter.setPencil(this.gameProgress.getKakuroBoardPlay().getValue().get(watchedPosition.getY()).get(watchedPosition.getX()).isPencil());
                kakuroCellPlayafter.setFixed(this.gameProgress.getKakuroBoardPlay().getValue().get(watchedPosition.getY()).get(watchedPosition.getX()).isFixed());
                kakuroCellPlayafter.setValue(this.gameProgress.getKakuroBoardPlay().getValue().get(watchedPosition.getY()).get(watchedPosition.getX()).getValue());
                step.setAfter(kakuroCellPlayafter);

                step.setPosition(new KakuroPosition(watchedPosition.getX(), watchedPosition.getY()));
                // A step is recorded even when the cell was already empty, so undo may restore an
                // identical state.
                this.gameProgress.steps.add(step);
            }
        }
        invalidate();
    }

    /**
     * Empties every free cell and records a step for each one, including cells that were already
     * empty, as one undo batch whose first step has haveMore false.
     */
    public void clearAll() {
        int affectedStep = 0;
        for (int gridY = 0; gridY < 9; gridY++) {
            for (int gridX = 0; gridX < 9; gridX++) {
                KakuroCellPlay playCell = this.gameProgress.getKakuroBoardPlay().getValue().get(gridY).get(gridX);
                if (!playCell.isFixed()) {
                    affectedStep++;

                    KakuroPlayStep step = new KakuroPlayStep();
                    if (affectedStep == 1) {
                        step.setHaveMore(false);
                    } else {
                        step.setHaveMore(true);
                    }

                    KakuroCellPlay kakuroCellPlaybefore = new KakuroCellPlay();
                    kakuroCellPlaybefore.getNotes().addAll(playCell.getNotes());
                    kakuroCellPlaybefore.setPencil(playCell.isPencil());
                    kakuroCellPlaybefore.setFixed(playCell.isFixed());
                    kakuroCellPlaybefore.setValue(playCell.getValue());
                    step.setBefore(kakuroCellPlaybefore);

                    playCell.getNotes().clear();
                    playCell.setPencil(false);
                    playCell.setValue("");

                    KakuroCellPlay kakuroCellPlayafter = new KakuroCellPlay();
                    kakuroCellPlayafter.getNotes().addAll(playCell.getNotes());
                    kakuroCellPlayafter.setPencil(playCell.isPencil());
                    kakuroCellPlayafter.setFixed(playCell.isFixed());
                    kakuroCellPlayafter.setValue(playCell.getValue());
                    step.setAfter(kakuroCellPlayafter);
                    step.setPosition(new KakuroPosition(gridX, gridY));

                    this.gameProgress.steps.add(step);
                }
            }
        }
        invalidate();
    }

    /**
     * Called on every long press with the pressed cell, or with null when the press lands off the
     * board.
     */
    public interface RequestHintsListener {
        void onRequestHints(KakuroPosition kakuroPosition);
    }

    /**
     * Called each time fillAnwser or createAutoNote finds the board solved.
     */
    public interface GameOverListener {
        void onGameOver();
    }

    /**
     * Called when a tap or long press selects a free cell.
     */
    public interface ChangeWatchListener {
        void onChangeWatch();
    }

}
