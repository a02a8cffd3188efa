/*
 * Holds one process-wide state that tells the document creator whether it is inserting a new
 * document, inserting a page or updating a page, along with the ids involved. All access goes
 * through static methods on a single private instance, and -1 means no id.
 */
package com.zalrorio.documentscanner.viewcallbacks.pageeditor;

public class DocCreatorCurrentState {
    private Type mType = Type.INSERT_NEW_DOC;
    private long mDocId = -1;
    private long mPageId = -1;
    private long mCurrentFolderId = -1;

    private static final DocCreatorCurrentState CURRENT_STATE = new DocCreatorCurrentState();

    private DocCreatorCurrentState(){
        mDocId = -1;
        mPageId = -1;
    }

    /**
     * Resets the document and page ids to -1. Only this method sets the folder id, so the page
     * states that follow keep the last folder.
     */
    public static void changeStateToInsertNewDoc(long folderId){
        CURRENT_STATE.mType = Type.INSERT_NEW_DOC;
        CURRENT_STATE.mCurrentFolderId = folderId;
        CURRENT_STATE.mDocId = -1;
        CURRENT_STATE.mPageId = -1;
    }

    /**
     * Leaves the folder id unchanged and clears only the page id.
     */
    public static void changeStateToInsertNewPage(long docId){
        CURRENT_STATE.mType = Type.INSERT_NEW_PAGE;
        CURRENT_STATE.mDocId = docId;
        CURRENT_STATE.mPageId = -1;
    }

    public static void changeStateToUpdatePage(long docId, long pageId){
        CURRENT_STATE.mType = Type.UPDATE_PAGE;
        CURRENT_STATE.mDocId = docId;
        CURRENT_STATE.mPageId = pageId;
    }

    public static long getCurrentFolderId(){
        return CURRENT_STATE.mCurrentFolderId;
    }

    public static long getDocId(){
        return CURRENT_STATE.mDocId;
    }

    public static long getPageId(){
        return CURRENT_STATE.mPageId;
    }

    public static Type getType(){return CURRENT_STATE.mType;}

    public enum Type{
        INSERT_NEW_DOC,
        UPDATE_PAGE,
        INSERT_NEW_PAGE
    }
}
