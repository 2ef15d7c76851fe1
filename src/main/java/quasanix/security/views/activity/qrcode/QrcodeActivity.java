/*
 * Turns the text typed into the input field into an 800 by 800 black-on-white QR code image each
 * time the generate button is pressed.
 */
package quasanix.security.views.activity.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import quasanix.security.R;
import quasanix.security.utils.QRUtils;
import quasanix.security.views.activity.BaseActivity;

public class QrcodeActivity extends BaseActivity {

    private EditText editText;
    private Button grenrate;
    private Button save;
    private ImageView qrcode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_encode);

        editText = findViewById(R.id.input);
        grenrate = findViewById(R.id.grenrate);
        save = findViewById(R.id.save);
        qrcode = findViewById(R.id.qrcode);

        grenrate.setOnClickListener(v -> {
            // Encodes the current text as UTF-8; the other string arguments go to QRUtils
            // unchanged, and every press builds a new bitmap.
            Bitmap qrCodeBitmap = QRUtils.createQRCodeBitmap(editText.getText().toString(), 800, 800, "UTF-8", "H", "1", Color.BLACK, Color.WHITE);
            qrcode.setImageBitmap(qrCodeBitmap);
        });
    }

}
