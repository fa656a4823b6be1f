/*
 * Holds two option enums whose constants each carry a short string code, returned by toString
 * instead of the constant name. EncryptionScheme can also test whether a code exists and map a
 * code back to its constant.
 */
package jp.co.wellavio.touclientlibrary;

public class CLibEnum {
    
    /**
     * 暗号化方式オプションの列挙型
     * 
     */
    public enum EncryptionScheme {
        /**
         * 暗号化なし
         */
        NONE("0"),
        /**
         * BASE64
         */
        BASE64("2"),
        /**
         * XOR
         */
        XOR("3");

        private final String value;

        private EncryptionScheme(String value)
        {
            this.value = value;
        }

        /**
         * 文字列値を返すメソッド
         */
        @Override
        public String toString()
        {
            return this.value;
        }
        
        /**
         * 定数値を持っているかを確認するメソッド
         */
        public static boolean isEnumExist(String enumValue)
        {
            // Scans all three constants, comparing codes with equals. For example, "2" matches
            // BASE64 and returns true, while "1" or a null argument matches nothing and returns
            // false.
            for(EncryptionScheme encryptionScheme:EncryptionScheme.values()) {
                if(encryptionScheme.toString().equals(enumValue)) return true;
            }
            return false;
        }
        
        /**
         * 文字列からEncryptionSchemeに変換するメソッド
         */
        public static EncryptionScheme convertEncryptionScheme(String encryptionScheme)
        {
            for(EncryptionScheme enumValue:EncryptionScheme.values()) {
                if(enumValue.toString().equals(encryptionScheme)) return enumValue;
            }
            // An unknown code such as "1" falls through to null, so callers must check the result
            // before use.
            return null;
        }
    };
    
    /**
     * 通信方式オプションの列挙型
     * 
     */
    public enum CommunicationType {
        /**
         * HTTP通信
         */
        HTTP("0"),
        /**
         * HTTPS通信
         */
        HTTPS("1");

        /**
         * CommunicationType has no lookup from code back to constant, only toString.
         */
        private final String value;

        private CommunicationType(String value)
        {
            this.value = value;
        }

        /**
         * 文字列値を返すメソッド
         */
        @Override
        public String toString()
        {
            return this.value;
        }
    };

}
