package jp.alronix.iodcddvdcontrol;

//R: Resource
public final class R {
    //定数のみを定義する    override できない final　にしておく
    private R() {
        //match android App R
    }


    public static final class string{
        private string() {
            //match android App R
        }

        public static final int app_name = 0x7f0f0014;

    }
}
