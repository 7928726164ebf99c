package com.evlevio.voicecallidlite;

public final class R {
    public static final class anim {
        public static final int slide_in_left=0x7f040000;
        public static final int slide_in_right=0x7f040001;
        public static final int slide_out_left=0x7f040002;
        public static final int slide_out_right=0x7f040003;
    }
    public static final class array {
        public static final int listRepeatArOut=0x7f050002;
        public static final int listRepeatArray=0x7f050000;
        public static final int listRepeatValOut=0x7f050003;
        public static final int listRepeatValues=0x7f050001;
        public static final int listVoiceVolume=0x7f050004;
        public static final int listVolumeValues=0x7f050005;
        public static final int smsdelayArray=0x7f050006;
        public static final int smsdelayValues=0x7f050007;
    }
    public static final class attr {
        public static final int adSize=0x7f010000;
        public static final int adUnitId=0x7f010001;
    }
    public static final class color {
        public static final int black=0x7f070004;
        public static final int blue=0x7f070003;
        public static final int fuchia=0x7f070002;
        public static final int lightgray=0x7f070005;
        public static final int orange=0x7f070000;
        public static final int red=0x7f070001;
        public static final int transparent=0x7f070006;
        public static final int white=0x7f070007;
    }
    public static final class drawable {
        public static final int add=0x7f020000;
        public static final int addmany=0x7f020001;
        public static final int edit=0x7f020002;
        public static final int emo_im_happy=0x7f020003;
        public static final int icon=0x7f020004;
        public static final int trash=0x7f020005;
    }
    public static final class id {
        public static final int BANNER=0x7f060000;
        public static final int IAB_BANNER=0x7f060002;
        public static final int IAB_LEADERBOARD=0x7f060003;
        public static final int IAB_MRECT=0x7f060001;
        public static final int TableLayout01=0x7f06001b;
        public static final int TableLayout02=0x7f06000d;
        public static final int about=0x7f060007;
        public static final int btn_add=0x7f060021;
        public static final int btn_addmany=0x7f060026;
        public static final int btn_del=0x7f060025;
        public static final int btn_dummy1=0x7f060022;
        public static final int btn_dummy2=0x7f060024;
        public static final int btn_edit=0x7f060023;
        public static final int btn_hide_outgoing=0x7f060019;
        public static final int btn_reject_outgoing=0x7f060018;
        public static final int btn_speaker=0x7f060010;
        public static final int btn_speaker_outgoing=0x7f060016;
        public static final int content1=0x7f060004;
        public static final int content3=0x7f060005;
        public static final int content4=0x7f060006;
        public static final int default_txt2_view=0x7f06000c;
        public static final int default_txt_view=0x7f06001a;
        public static final int feedback=0x7f060009;
        public static final int gopro=0x7f06000a;
        public static final int helpclose=0x7f060020;
        public static final int helptext=0x7f06001f;
        public static final int instr=0x7f060008;
        public static final int item1=0x7f06001c;
        public static final int item2=0x7f06001d;
        public static final int item3=0x7f06001e;
        public static final int iv_accept=0x7f060012;
        public static final int iv_callerImage=0x7f06000f;
        public static final int iv_callerImage_outgoing=0x7f060015;
        public static final int iv_decline=0x7f060013;
        public static final int rate=0x7f06000b;
        public static final int rel_layout=0x7f06000e;
        public static final int rel_layout_outgoing=0x7f060014;
        public static final int txv_phno=0x7f060011;
        public static final int txv_phno_outgoing=0x7f060017;
    }
    public static final class layout {
        public static final int helplayout=0x7f030000;
        public static final int main=0x7f030001;
        public static final int settings=0x7f030002;
        public static final int voice_list=0x7f030003;
    }
    public static final class menu {
        public static final int menu=0x7f090000;
    }
    public static final class string {
        public static final int AnsMode_summary=0x7f08000e;
        public static final int AnsMode_title=0x7f08000d;
        public static final int End=0x7f08002b;
        public static final int Fscontacts_summary=0x7f08001a;
        public static final int about_label=0x7f08001f;
        public static final int about_message=0x7f080032;
        public static final int about_shortcut=0x7f080021;
        public static final int about_title=0x7f080026;
        public static final int app_name=0x7f080001;
        public static final int callmessage_summary=0x7f08001e;
        public static final int callmessage_title=0x7f08001d;
        public static final int category_ad=0x7f080006;
        public static final int category_calls=0x7f080002;
        public static final int category_config=0x7f080005;
        public static final int category_fullscreen=0x7f080003;
        public static final int category_text=0x7f080004;
        public static final int cid_repeat_summary=0x7f080010;
        public static final int cid_repeat_title=0x7f08000f;
        public static final int default_text=0x7f080030;
        public static final int disable_rtone_summary=0x7f080012;
        public static final int disable_rtone_title=0x7f080011;
        public static final int enable_cid_summary=0x7f08000a;
        public static final int enable_cid_title=0x7f080009;
        public static final int enable_fs_summary=0x7f080008;
        public static final int enable_fs_title=0x7f080007;
        public static final int enable_text_summary=0x7f08000c;
        public static final int enable_text_title=0x7f08000b;
        public static final int feedback_label=0x7f080022;
        public static final int feedback_shortcut=0x7f080023;
        public static final int filter_summary=0x7f080014;
        public static final int filter_title=0x7f080013;
        public static final int gopro_label=0x7f080020;
        public static final int hello=0x7f080000;
        public static final int help=0x7f080034;
        public static final int hide=0x7f08002f;
        public static final int hidestatusnotify_summary=0x7f08001c;
        public static final int hidestatusnotify_title=0x7f08001b;
        public static final int instr_message=0x7f080033;
        public static final int menu1=0x7f08002d;
        public static final int menu2=0x7f08002e;
        public static final int menu3=0x7f080031;
        public static final int phno=0x7f080029;
        public static final int rate_label=0x7f080024;
        public static final int rate_shortcut=0x7f080025;
        public static final int receive=0x7f08002a;
        public static final int shake_summary=0x7f080016;
        public static final int shake_title=0x7f080015;
        public static final int silent=0x7f08002c;
        public static final int speakerOff=0x7f080028;
        public static final int speakerOn=0x7f080027;
        public static final int voiceconf_summary=0x7f080018;
        public static final int voiceconf_title=0x7f080017;
        public static final int voicecontacts_summary=0x7f080019;
    }
}
