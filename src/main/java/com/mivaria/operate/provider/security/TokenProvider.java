package com.mivaria.operate.provider.security;

import android.util.Base64;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;
import com.mivaria.operate.support.security.Sign;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Fetches the session token and turns it into the "X-T" header: the token encrypted with the
 * security key and iv (AES/CBC/PKCS5Padding), Base64 without wrapping.
 */
public class TokenProvider {
    private final TheeCryptProvider crypt;

    public TokenProvider(TheeCryptProvider crypt) {
        this.crypt = crypt;
    }

    public void fetch(String tokenUri, AlListener<TokenModel> listener) {
        Request.post().api(tokenUri).body(OperateProvider.getInstance().getCommonParams()).execute(TokenModel.class, listener);
    }

    /**
     * Fetches the chat token of a user (the SDK's uid and login token, both empty before a login):
     * the answer names the user's chat id too.
     */
    public static void fetchToken(String uid, String sdkToken, AlListener<TokenModel> listener) {
        Request.post().api(ApiProvider.BASE_URL + "im-token")
                .body(OperateProvider.getInstance().getCommonParams().chain("uid", uid).chain("token", sdkToken))
                .execute(TokenModel.class, listener);
    }

    public String toHeaderToken(String token) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(TheeCryptProvider.aesKey(crypt).getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(TheeCryptProvider.iv(crypt).getBytes(StandardCharsets.UTF_8)));
            return Base64.encodeToString(cipher.doFinal(token.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("token encryption failed", e);
        }
    }

    /** The short form of a header token handed to the caller (its md5). */
    public String toResultToken(String headerToken) {
        return Sign.md5(headerToken);
    }

    /** {"code":0,"result":{"token":"..."}}; a chat token's answer also has "user_id". */
    public static class TokenModel implements ResponseModel {
        public String token;
        public String userId;

        public TokenModel() {
        }

        @Override
        public boolean isSuccess(int status, JSONObject json) {
            JSONObject result = json == null ? null : json.optJSONObject("result");
            return status == 200 && new JSONLint().same(0, "code").on(json) && new JSONLint().notEmpty("token").on(result);
        }

        /** Given the "result" object. */
        @Override
        public void parse(JSONObject result) {
            token = result.optString("token");
            userId = result.optString("user_id");
        }

        @Override
        public String toString() {
            return "TokenModel{userId=" + userId + "}";
        }
    }
}
