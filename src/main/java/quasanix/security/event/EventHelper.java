/*
 * Builds event objects, fills in their action code and any content or extra text, and posts each
 * one on the default EventBus instance. Subscribers registered through regist then receive these
 * events. The event class decides which subscriber methods can receive it, and the action code
 * tells a subscriber what to do. Several helpers fix the action code themselves, so callers only
 * supply the text.
 */
package quasanix.security.event;

import org.greenrobot.eventbus.EventBus;

import static quasanix.security.event.Actions.CHANGE_FILE_VIEW;
import static quasanix.security.event.Actions.DECRYPT_SUCCESS;
import static quasanix.security.event.Actions.EXCEPTION_TOAST;
import static quasanix.security.event.Actions.FILE_SEARCH;
import static quasanix.security.event.Actions.MOVE_TO_PATH;

public class EventHelper {

    /**
     * Only the action is set, so content and extra are left as BaseEvent leaves them.
     * AppLockService uses this form for SHOW_APP_LOCK.
     */
    public static void sendEvent(int action) {
        BaseEvent baseEvent = new BaseEvent();
        baseEvent.setAction(action);
        EventBus.getDefault().post(baseEvent);
    }

    public static void sendEvent(int action, String content){
        BaseEvent baseEvent = new BaseEvent();
        baseEvent.setAction(action);
        baseEvent.setContent(content);
        EventBus.getDefault().post(baseEvent);
    }

    /**
     * Extra is a second free-text field for receivers that need two values with one action.
     */
    public static void sendEvent(int action, String content, String extra){
        BaseEvent baseEvent = new BaseEvent();
        baseEvent.setAction(action);
        baseEvent.setContent(content);
        baseEvent.setExtra(extra);
        EventBus.getDefault().post(baseEvent);
    }

    /**
     * Posts a PopMenuEvent rather than a BaseEvent, so only subscriber methods whose parameter
     * accepts that type get it.
     */
    public static void sendPopMenuEvent(int action) {
        PopMenuEvent baseEvent = new PopMenuEvent();
        baseEvent.setAction(action);
        EventBus.getDefault().post(baseEvent);
    }

    public static void sendPopMenuEvent(int action, String content) {
        PopMenuEvent baseEvent = new PopMenuEvent();
        baseEvent.setAction(action);
        baseEvent.setContent(content);
        EventBus.getDefault().post(baseEvent);
    }

    /**
     * The action is always DECRYPT_SUCCESS, and the event type is SafeModeActivityEvent, which
     * keeps it apart from plain BaseEvent listeners.
     */
    public static void sendSafeModeDecryptSuccess(String content) {
        SafeModeActivityEvent baseEvent = new SafeModeActivityEvent();
        baseEvent.setAction(DECRYPT_SUCCESS);
        baseEvent.setContent(content);
        EventBus.getDefault().post(baseEvent);
    }

    public static void sendExceptionToast(String content) {
        BaseEvent baseEvent = new BaseEvent();
        baseEvent.setAction(EXCEPTION_TOAST);
        baseEvent.setContent(content);
        EventBus.getDefault().post(baseEvent);
    }

    /**
     * The content is set before the action here, but the order has no effect because nothing is
     * delivered until post runs.
     */
    public static void sendPathMoveEvent(String toPath) {
        BaseEvent baseEvent = new BaseEvent();
        baseEvent.setContent(toPath);
        baseEvent.setAction(MOVE_TO_PATH);
        EventBus.getDefault().post(baseEvent);
    }

    public static void sendChangeFileViewEvent() {
        BaseEvent baseEvent = new BaseEvent();
        baseEvent.setAction(CHANGE_FILE_VIEW);
        EventBus.getDefault().post(baseEvent);
    }

    public static void sendFileSearchEvent(String content) {
        BaseEvent baseEvent = new BaseEvent();
        baseEvent.setAction(FILE_SEARCH);
        baseEvent.setContent(content);
        EventBus.getDefault().post(baseEvent);
    }

    /**
     * Sends the action to subscribers of ServiceEvent, which is a different class from the
     * BaseEvent that AppLockService listens for.
     */
    public static void sendServiceEvent(int action) {
        ServiceEvent baseEvent = new ServiceEvent();
        baseEvent.setAction(action);
        EventBus.getDefault().post(baseEvent);
    }

    /**
     * EventBus throws if the same object is registered twice, so this check lets callers call
     * regist repeatedly. Nothing here unregisters the object, so callers must do that themselves.
     */
    public static void regist(Object activity) {
        if (!EventBus.getDefault().isRegistered(activity)) {
            EventBus.getDefault().register(activity);
        }
    }

    /**
     * This method and the three after it differ only in the event class, which chooses which
     * fragment's subscriber receives the action.
     */
    public static void sendPhotosFragmentEvent(int action) {
        PhotosFragmentEvent baseEvent = new PhotosFragmentEvent();
        baseEvent.setAction(action);
        EventBus.getDefault().post(baseEvent);
    }

    public static void sendVideoFragmentEvent(int action) {
        VideosFragmentEvent baseEvent = new VideosFragmentEvent();
        baseEvent.setAction(action);
        EventBus.getDefault().post(baseEvent);
    }

    public static void sendSongsFragmentEvent(int action) {
        SongsFragmentEvent baseEvent = new SongsFragmentEvent();
        baseEvent.setAction(action);
        EventBus.getDefault().post(baseEvent);
    }

    public static void sendDocFragmentEvent(int action) {
        DocFragmentEvent baseEvent = new DocFragmentEvent();
        baseEvent.setAction(action);
        EventBus.getDefault().post(baseEvent);
    }

}
