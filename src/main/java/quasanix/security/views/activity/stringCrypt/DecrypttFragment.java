/*
 * Decrypt tab of the string crypto screen, turning typed text back into plain text by Morse
 * decoding or AES. onCreateView inflates the layout shared with the encrypt tab and caches its
 * views in fields. It then wires the copy icon, the animated decrypt button and the algorithm
 * spinner. The spinner writes selectedAlgorithm, which decrypt reads on each click. decrypt writes
 * its output into the result view, and the copy icon copies that view's text to the clipboard.
 */
package quasanix.security.views.activity.stringCrypt;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.wangjie.androidbucket.security.des3.Base64;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import moe.codeest.enviews.ENRefreshView;

import org.angmarch.views.NiceSpinner;

import quasanix.security.R;
import quasanix.security.core.Aes;
import quasanix.security.core.MD5;
import quasanix.security.core.Morse;
import quasanix.security.utils.StringUtils;

public class DecrypttFragment extends Fragment {

    //输入框
    private EditText input;

    //展示结果的TextView
    private TextView result;
    //展示密码的TextView
    private TextView pass;

    //info
    private TextView info;

    //选择的算法
    private int selectedAlgorithm = 0;

    /**
     * Spinner entries; a position here is the value stored in selectedAlgorithm, so 0 means Morse
     * and 1 means AES.
     */
    private List<String> algorithm = Arrays.asList("Morse Code", "AES");

    private String TAG = getClass().getName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_string_encrypt,
                container, false);

        //获取输入框的实例
        input = rootView.findViewById(R.id.input);
        //获取展示结果的TextView
        result = rootView.findViewById(R.id.result);
        //获取展示密码的TextView
        pass = rootView.findViewById(R.id.pass);
        //info
        info = rootView.findViewById(R.id.info);

        info.setText(getString(R.string.t47));

        //复制处理
        setupCopy(rootView);
        //解密处理
        setupDecrypt(rootView);
        //算法选择处理
        setupAlgorithmSelector(rootView);

        return rootView;
    }

    /**
     * 进行解密
     */
    private void decrypt() throws Exception {

        // Input and password are read fresh on each click; the password is hashed with
        // MD5.encryptStr before the empty-input check, and that hash is used as the AES key.
        String text = input.getText().toString();

        //密码转为MD5
        String md5 = MD5.encryptStr(pass.getText().toString());

        Log.d(TAG, "进行字符串解密 : " + text);

        // Empty input returns without touching the result view, so the previous output stays on
        // screen.
        if (StringUtils.isEmpty(text)) {
            return;
        }

        String resultString = "";

        // For position 1, the input must be Base64 ciphertext such as the encrypt tab produces.
        // The MD5 string is Base64-decoded to get the key bytes, and the plain bytes become a
        // String in the platform default charset. Any exception propagates to the click handler.
        if (selectedAlgorithm == 0) {
            //摩斯电码
            resultString = Morse.morse2String(text);
        } else if (selectedAlgorithm == 1) {
            //AES解密

            resultString = new String(Aes.stringDecrypt(Base64.decode(text), Base64.decode(md5)));
        }

        result.setText(resultString);
    }

    /**
     * 点击事件
     * <p/>
     * 展示复制功能
     */
    private void setupCopy(View rootView) {
        ImageView copyImageView = rootView.findViewById(R.id.copy);

        copyImageView.setOnClickListener(v -> {
            // 得到剪贴板管理器
            ClipboardManager cmb =
                    (ClipboardManager) getActivity().getSystemService(Context
                            .CLIPBOARD_SERVICE);
            // Copies whatever the result view shows at that moment, including empty text.
            cmb.setPrimaryClip(ClipData.newPlainText("Label", result.getText()));
            Toast.makeText(getContext(), getString(R.string.t48),
                    Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * 设置选择算法
     */
    private void setupAlgorithmSelector(View rootView) {
        NiceSpinner niceSpinner = rootView.findViewById(R.id
                .activity_string_encypt_nice_spinner);
        // 新建List
        List<String> dataset = new LinkedList<>(algorithm);
        niceSpinner.attachDataSource(dataset);
        // 添加选择事件处理
        niceSpinner.setOnItemSelectedListener(new AdapterView
                .OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int
                    position, long id) {
                Log.d(TAG, "当前选择的算法 : " + algorithm.get(position));

                // The stored position drives decrypt on the next click; the info line shows the
                // AES hint for position 1 and the default hint otherwise.
                selectedAlgorithm = position;

                if (position == 1) {
                    //AES加密
                    info.setText(getString(R.string.t49));
                } else {
                    info.setText(R.string.t47);
                }

            }

            // Falls back to Morse when the spinner reports no selection.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //默认使用第一个
                selectedAlgorithm = 0;
            }
        });
    }

    /**
     * 设置动画
     *
     * @param rootView
     */
    private void setupDecrypt(View rootView) {
        final ENRefreshView enRefreshView = (ENRefreshView) rootView
                .findViewById(R.id.view_refresh);
        enRefreshView.setOnClickListener(v -> {
            // The animation starts on every click, whether or not decryption succeeds.
            enRefreshView.startRefresh();

            //字符串解密
            try {
                decrypt();
            } catch (Exception e) {
                // Any exception from decrypt clears the result and shows a generic error toast, so
                // no stale output is left next to a failed attempt.
                e.printStackTrace();
                result.setText("");
                Toast.makeText(getContext(), getString(R.string.t_error), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
