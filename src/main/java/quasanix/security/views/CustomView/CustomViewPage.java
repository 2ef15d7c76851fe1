package quasanix.security.views.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 自定义viewpage , 可以控制viewpage左右滑动
 */
public class CustomViewPage extends ViewPager {

    /**
     * Starts false, so the pager ignores touches until canSlide(true) is called.
     */
    private boolean canSlide;

    public CustomViewPage(Context context) {
        super(context);
    }

    public CustomViewPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void canSlide(boolean flag){
        this.canSlide = flag;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When false, touches are neither intercepted nor consumed, so child views still receive
        // them. When true, the pager's own handling decides, so taps still reach the pages.
        return canSlide && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return canSlide && super.onTouchEvent(ev);
    }


}
