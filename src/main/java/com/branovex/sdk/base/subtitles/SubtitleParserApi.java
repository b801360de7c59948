/*
 * A thin facade over SubtitleParserHelper. The constructor creates the helper, setViewParserHelper
 * links a view to the helper and its image pool, and the buffer and position calls are forwarded
 * unchanged. disable flushes and disposes the helper, detaches the view, asks it to redraw and
 * drops the helper reference. Only setFormat checks for the helper being null after that.
 */
package com.branovex.sdk.base.subtitles;

import android.os.Handler;
import android.os.Looper;

import com.branovex.sdk.base.subtitles.buffer.BaseSubtitleInputBuffer;
import com.branovex.sdk.base.subtitles.utilities.SubtitleFormat;

public class SubtitleParserApi {

    private SubtitlesView mView;
    private SubtitleParserHelper mRenderer;


    public SubtitleParserApi(Looper parserLooper, Handler rendererHandler) {

        mRenderer = new SubtitleParserHelper(parserLooper, rendererHandler);

    }

    public void setViewParserHelper(SubtitlesView view) {

        mView = view;
        mView.setJNIHelper(mRenderer);
        mView.setImagePool(mRenderer.imagePool());
    }

    public void setFormat(SubtitleFormat format){

        if(mRenderer != null){
            mRenderer.setFormat(format);
        }

    }
    public BaseSubtitleInputBuffer dequeueInputBuffer() {
        return mRenderer.dequeueInputBuffer();
    }

    public void enqueueInputBuffer(BaseSubtitleInputBuffer inputBuffer, String baseUrl, boolean parse) {
        mRenderer.enqueueInputBuffer(inputBuffer, baseUrl, parse);
    }

    public void updatePlayerPosition(long positionUs){
        mRenderer.updatePlayerPosition(positionUs);
    }

    public void disable(){


        mRenderer.flush();
        // Flushing first discards queued buffers before disposal is requested.
        mRenderer.disposeWhenReady();
        if (mView != null) {
            mView.setJNIHelper(null);
            mView.setImagePool(null);
            // postInvalidate can be called off the UI thread and makes the view redraw without the
            // detached helper and pool.
            mView.postInvalidate();
        }
        mRenderer = null;

    }


}
