/*
 * Serves as the MIDlet entry point. The first startApp call runs a one-time startup that gets the
 * Display, builds the shared static settings object, loads stored state through AppInit, opens the
 * config and shows a new BrowserScreen. Later startApp calls only pick a screen to show again,
 * steered by the paused flag that pauseApp sets. The static instance field lets other classes
 * reach the running MIDlet, and destroyApp hands teardown to the settings object. The static
 * string arrays hold the interface text.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class WebClient extends MIDlet {
    /**
     * Obtained on the first startApp; it stays null until then, and every later resume path calls
     * it without a null check.
     */
    public Display display = null;
    /**
     * Set by pauseApp and cleared by the next startApp, which uses it to choose the resume branch
     * instead of the final fallback that shows settings.
     */
    private boolean paused = false;
    /**
     * True only until the first startApp begins, because it is cleared before any startup step, so
     * a startup that throws or returns early is never run a second time.
     */
    private boolean initializing = true;
    /**
     * On resume, true makes startApp choose between browserScreen, the current displayable and
     * settings; false sends it straight to browserScreen. Nothing in this file assigns it.
     */
    public boolean resumeToScreen = false;
    /**
     * Holds a copy of browserScreen.autoUpdate taken during startup; the same value is then passed
     * to settings.setAutoUpdate.
     */
    public boolean autoUpdateEnabled = false;
    /**
     * Created once in startApp and shared statically. It is passed to Display.setCurrent as the
     * fallback screen, so it must be a Displayable. It also receives finishInit after startup and
     * shutdown on destroy.
     */
    public static ImageCache settings = null;
    /**
     * Stays null if startup returns after the config fails to open or throws before this screen is
     * built, which is why both resume branches check it.
     */
    public BrowserScreen browserScreen = null;
    /**
     * Set in the constructor, so it is non-null once the platform has built the MIDlet;
     * ZUCContentHandler calls platformRequest through it.
     */
    public static WebClient instance = null;

    /**
     * Entries are positional: removing or reordering one, including the single-letter entries,
     * changes the index of every entry after it.
     */
    public static final String[] menuLabels = {"Ochish", "Navigatsiya", "O'lchovlar", "Telefon", "O'rnatmal", "Chiqish", "Bosh sahifa", "URL", "Tezkor qidiruv", "Manzil qo'shmoq", "Qidirish", "Manzil kiritish", "Yordam", "Yangilash", "A", "Oldinga", "Saqlanishni tanlang", "Asosiz sozlamalar", "Desplay o'rnatmasi", "Network Setting", "Brauzerni o'rnatish", "Oldinga", "Orqaga", "\u041eyna", "Keyingi", "Oldingi", "Yangi oyna", "Oynani yopish", "Fonda ochish", "A", "A", "Manzilni qo'shmoq", "Yangilash", "SMS jo'natish", "O'rnatish", "Nusxalash", "Tanlangan matn", "Tanlangan ssilka", "Hozirgi oyna", "Fayllar bo'limi", "Fayl", "Yuklovchi", "Saqlanishni tanlang", "Tezkor tugmalar", "Zavod holatiga qaytarish", "Tarixni tozalash", "Sahifadan qidirish", "Rasmni kattalashtirish", "Whole Page", "Zephyr Disc da saqlash", "Qo'ng'iroq", "Mavzular", "A", "Ekranni aylantirish", "Setni tekshirish", "Olib qo'yish", "Barcha oynalarni yopish", "Rasmni saqlash", "Oynani yopish", "Tarix", "Tezkor tugmalar", "Harf hajmi", "Katta", "O'rtacha", "Kichik", "Dastur haqida", "Avtoyangilash", "Almashish", "Operation Mode", "Common Mode", "Mouse Mode", "Yordam", "Almashish", "SMS jo'natish", "Report Website", "Fixed Solution", "O'rnatish", "Saqlash", "O'zgartirish", "Yo'qotish"};
    public static final String[] commandLabels = {"\u041cenyu", "Bek.qil", "Saqlash", "Oldinga", "Orqaga", "OK", "A", "Orqaga", "Orqaga", "Tanlash", "Qidirish", "Mikro", "Rasm", "Yangidan"};
    public static final String[] historyCommands = {"OK", "Bek.qil", "Tozalash", "Qo'yish", "Input History"};
    public static final String[] loadingMessages = {"Bog'lanilyapti.", "Data ni qabul qilish", "Rasmni yuklash", "Ssilkani ochish", "Kuting : avtoyangilanyapti", "A", "A", "A", "A", "A", "A", "A", "A", "A", "Yuklanyapti....."};
    public static final String[] warningMessages = {"Manzil", "There may be Deduction Phenomenon\uff01", "Saytda virus bo'lishi mumkin", "Xavfli bo'lishi mumkin!", "A"};
    public static final String[] errorMessages = {"Sahifani saqlashda xatolik", "Noto'g'ri kod!", "Response Code: ", " * Internet sozlamalarini tekshirib ko'ring.", "* Hozir saytga kirishning iloji yo'q.", "Please Try Following Steps\uff1a", "Orqaga", "Qaytish", "Setni tekshirish", "Takror qidirish"};
    public static final String[] settingsLabels = {"Harf hajmi", "Kichik", "O'rtacha", "Katta", "Rasm sifati", "Yo'q", "Mikro", "Pas", "O'rtacha", "Yuqori ", "Network Type", "Monternet", "Direct Internet", "Cached Page", "Sahifa hajmi", "\u041f\u043e\u0431\u043b\u043e\u0447\u043d\u0430\u044f \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0430", "Phone Browser", "HTTP", "Read-type", "Off", "On", "A", "Suzuvchi prokrutka", "Butun ekran", "Asosiz sozlamalar", "Saqlandi", "Qo'shimcha bog'lanish", "Login ma'lumotlarini saqlash", "Auto Login", "Browser Type", "Yuzer agent(UA)", "WAP da siqish", "Browzer", "Page Optimization", "Sahifani siqish", "Yo'q", "Yo'q", "UA turi", "Shadow Connection (Non - Touch screen Sony Ericsson series are Recommended  to select this)", "Background Lights", "Aylantirish o'rnatmalari", "Chapga qaytarish", "O'nga qaytarish", "Scroll Bar Setting", "O'rnatilmadi", "Proksini o'rnatmoq", "Defolt server", "Pop-up Information", "Qabul qilinmadi", "Qabul qilish", "Autotugatish", "Kattalashtirish", "Tovush", "A", "O'rnatmalar", "URL Security Tips", "Maslahatlar", "Yuklashdan oldin xavsizlikni tekshiruvchini o'chiring.", "Ko'p foydalanilgan manzillar"};
    public static final String[] dialogTexts = {"Submit", "Yo'qotish", "Manzilni kiriting", "Qidirish", "Zoom Ratio", "Tanlash", "Normal Network", "Bog'lanishda xatolik. Sozlamalaringizni tekshiring.", "Recommended that you quit the browser and re-initialize the Zephyr,", "Manzil qo'shmoq", "Tarix", "Yana", "Tozalash", "Tips: Memory Full, Please Clean Some Disc Space!", "Mavzular bo'limi", "Foydalanish", "> yana mavzu>", "Mavzular soni oshdi", "\"OK\" to call the built-in browser to download; attention nokia s40 third edition mobile phones need to exit the program and click the link to download.", "Nomi yo'q", "Parolni kiriting", "Sitatistika", "Mavzu o'rnatilmadi boshqasini tanlang.", "Telefon raqamini kiriting", "Message Contents", "Jo'natish", "Do'stingizga ayting", "Foydalanilyapti", "SMS jo'natish", "Prompt", "Chiqasizmi?", " Pixels", "Prompt", "Nusxalanmadi", "Bo'sh!", "Bufer almashish", "OK", "O'zgartirish", "Yo'qotish", "Barchasini yo'qotish", "Orqaga", "Ro'yhatdan o'tish", "Sahifa haqida ma'lumot", " Sahifa manzili", "Ssilka manzili", "Rasm manzili", "Qoldi", "Barchasi", "Bajarildi!", "Buni bajarishga ishonchingiz komilmi?", "Bajarilmadi!", "Browse...", "No Input Records!", " Sahifa manzili:", "Highlight Image URL:", "Highlight Link URL:", "Sahifa nomi:", "Rasm:", "Obyektlar soni:", "Barcha xotira:", "Qoldi:", "Yuklash", "Yuklash", "Page Cache", "Input History", "Access History", "Access Flow", "COOKIES", "Taxlandi !", "O'zgartirish", "Xatolik", "Qidiruv sozlamalari", "Boshqa oyna ochib bo'lmaydi", "\"OK\" to call the built-in browser to download, instant installation; press OK to continue, nokia s40 mobile phones need to exit the program after the download. \"Cancel\" will use the HTTP download, can not immediately install", "Hi, I'm playing Zephyr browser, Internet reading news, reading novels, download music videos, fast and provincial traffic, recommend you to use what http://wap.zephyr.example", "Orginalini ko'rsatish", "Ekran moslashtirish", "Fayl nomi", "O'rnatish", "Ochish", "Saqlash", "Bek.qil", ": Calling native browser to download and install", ": Calling own browser download and open the file", ": The Zephyr browser to download the file and save it to your phone", "Maslahatlar", "Mavzu o'rnatilmadi!", "Mavzu yuklash", "Ko'rsatuvchi", ": Not recommended options for advanced users only", "(tavsiya etilmaydi)", "(tavsiya etiladi)", "Yangilanish vaqtini kiriting (Seconds)", "Refresh Interval should be between 30 and 999", "Siz zavod holatiga qaytaryapsiz barcha malumotlar yo'qotiladi rozimisiz ?", "Default Key For Zoom ", "Nusxalandi!", "Xotira yetishmagani sababli nusxalanmadi", "Bajarilmadi", "Orqaga", "Mode", "Matni kiriting", "Noma'lum", "This Feature is Used to Send Normal Messages will Not Result Extra Charges.", "Rasm yuklash", "Kamera yoqilyapti...", "Rasm hajmi:", "Rasm yuklash uchun kamera", "Initsializatiyalab bo'lmadi!", "Processing The Picture...", "Starting Camera Failed, We Recommend You That Restart Browser and Try Again", "Maslahatlar", "1. Sony Ericsson mobile phone camera for the first time will need to restart your browser", "2. System calls asking whether to allow the camera, select a", "Almashishni tanlash", "Yangilanish kuting...", "Bajarilmadi!", "Bari yo'qotilsinmi?"};
    public static final String[] bookmarkLabels = {"Manzil qo'shmoq", "\u041cenyu", "Orqaga", "Ochish", "Yangi", "Manzilni saqlash", "Yangi papka", "Manage", "O'zgartirish", "Yuqori", "Past", "Shu papkaga saqlash", "Sinxironlashtirish bo'limi", "Yo'qotish", "Barchasini yo'qotish", "Eksport", "Import", "Manzilni saqlash", "Ro'yhat", "Nomi", "Yo'l", "Saqlash", "Manzilni o'zgartirish", "Papkani o'zgartirish", "OK", "Manzil yo'qotilsinmi?", "Ro'yhat", "/", "Barcha manzillar yo'qotilsinmi?", "Input Not Complete, Please Continue After Complete!", "Sinxronlashtirish", "Fonda ochish", "Bu nomli manzil mavjud qayta yozilsinmi?", "Yuqoriroq", "Pastroq", "Manzillarni almashish"};
    public static final String[] resetMessages = {"Zavod holatiga qaytarish", "Tozalash", "Tezkor tugma o'zgarmasligi mumkin!", "Saqlandi!"};
    public static final String[] upgradeLabels = {"Tekshirish", "Malumotlarini ko'rish", "Server band, Kuting...", "Telefon brauzerida yuklash:", "A", "Yuklashni o'rnatadigan manzil", "Clint Upgrade"};
    public static final String[] omaLabels = {"OMA Download", "OK by Agreement to Download OMA?", "Turi", "Nom", "Hajmi", "Tayyorladi", "Manzil", "InstallNotifyURI", "NextURI", "InstallParam", "Bu nomli manzil mavjud emas."};
    public static final String[] fileLabels = {"Fayllar sistemasi", "Orqaga", "\u041cenyu", "Ochish", "Yo'qotish", "Nusxalash", "Qo'yish", "Nomlash", "Operation", "Tarkibi", "Joy", "Hajmi", "O'zgartirildi", "O'qish", "O'qishga", "Maxfiy", "Nomi", "Nusxalandi buni saqlash uchun papka tanlang.", "Faylni nusxalang!", "Papkani tanlash", "Chiqish", "Faylni tanlash", "Bajarilmadi!", "Yuklash", "Fayl nomi", "Fayl nomini kiriting", "Yo'lni saqlash", "Papkani tanlang", "Saqlash", "* Check the file name is too long", "* Check the file name if it contains special characters", "Bu nomdagi fayl mavjud, saqlash uchun nomini o'zgartiring!", "Fayl tayyorlanmadi", "Fayl menenjerni o'zgartirish.", "Boshqa papkani tanlab ko'ring", "*Due to Phone Restrictions, Zephyr Browser will Rename File for Download\uff1b", "Multimedia Data into Memory Card or Download in Folder, The File \u201c_\u201d Was Revised to \u201c.\u201d Can be Properly Installed. ", "Topshiriq kiritildi.", "Fayl yuklandi!", "This File Not Support Resume, Restart After Re-download, Want to Continue?\n", "Fayl yuklanyapti, Siz dasturdan chiqmoqchimisiz?", "Rasm", "Musiqa", "Ringtones", "Rasm", "\u0412ideo", "Tanlandi", "Sahifani saqlash", "Saq.sahifalar", "*Turi*", "* Some phones restrict file name can not be too long", "* Some phones restrict file name can not be Chinese", "* Some phones restrict file name can not contain special characters", "* Make sure save the path of non-root directory", "Saqlandi, foydalanish uchun menyu/ochish/saqlangan sah."};
    public static final String[] downloadLabels = {"Orqaga", "Chiqish", "Yuklovchi", "Yuklashni to'xtat.", "Yuklashni tiklash", "Yangidan yuklash", "Topshiriqni yo'qotish", "Kuting", "To'xtatildi", "Bajarildi", "Xatolik", "Fayllar ham yo'qotilsinmi", "The Task has been Downloaded", "Yuklanyapti", "A", "Detallar", "Yo'lni saqlash", "Fayl hajmi", "Saqlandi", "Tezlik", "Fayllar bo'limi", "Rasmni kattalashtirish", "Barchasini yo'qotish", "Fayl tayyorlanmadi", "Yuklash", "Disc Space", "Surplus", "Yangi yuklash", "Yuklanish", "Yuklandi", "Barini davom ettiriish", "Barini to'xtatish", "Zephyr Browser", "Phone Browser", "Mavzu yuklandi. O'rnatilsinmi?", "Mavzuni o'rnatish", "Mavzu yuklandi. O'rnatish uchun yuklovchidan foydalaning.", "Yuklandi, \u043echilsinmi?", "Faylni ochish", "Yuklandi", "Maslahatlar", "Maslahatlarni yopish", "Maslahatlarni ko'rish", "Ma'lumot kiritish"};
    public static final String[] themeNames = {"Mavzular", "Klassik", "Qorong'ulik"};
    public static final String[] startupMessages = {"Initsializatsiya: ", " Zephyr brauzeri", " Config Data", " Server bilan bog'lanish", "Yuklanishni tekshirish", "Yuklanyapti", "Zephyr brauzeriga Xush kelibsiz ", "Bekor qilindi", "Setni tekshirish", "Zephyrga Xush kelibsiz ", " Bog'lanish : ", "Barcha amallar yakunlandi", "Iltimos kuting.", "C", "B", "A", "Aloqa yo'q", "Contact Your Operator to Active Data Service Packages", "Mobile Card: ", "Unicom Card: ", "Telecom Card\uff1a", "tel:10086", "tel:10010", "tel:10000", "Click Dail-up", "Click Here For Home Page"};
    public static final String[] optionLabels = {"OK", "Yangi oyna ochish", "Belgi qo'yish(*)", "Tozalash", "Orqaga", "Yo'qotish"};
    public static final String[] hintTexts = {"Bosh sahifaga qaytish uchun '0' ni bosing ", "Keyingi sahifaga borish u/n '9' bosing", "Oldingi sahifaga qaytish u/n '7' ni bosing", "Yangilash uchun '*' bosing", "Boshqa oynaga o'tish uchun '3' ni bosing", "Boshqa oynaga o'tish uchun '3' ni bosing", "Saqlangan manzillarni ko'rish uchun '#+2' ni bosing", "Yangi oyna ochish uchun '1' ni bosing", "Manzilni qo'shish uchun '2' bosing"};
    public static final String[] shortcutLabels = {"Boshlangich", "Tezkor tugmalar", "Yuqori", "Oynani yo'qotish", "Oldinga", "Rozi", "Orqaga", "Orqaga", "Past", "Oldinga", "Yangilash", "Manzilni kiriting", "Yangi oyna ochish", "Manzil qo'shmoq", "Oldingi oyna", "Manzilni qo'shmoq", "Tezkor qidiruv", "Oynani Yopish", "Fayllar bo'limi", "Nusxalash", "Tepa/past", "Not Switch", "Butun ekran", "Asosiz sozlamalar", "Pop-up Menu", "Sahifa haqida ma'lumot", "Tarixni tozalash", "Yuklovchi", "Mavzu almashtirish", "Ekranni aylantirish", "Rasmni saqlash", "Ssilkani ochish"};
    public static final String[] addressDialogTexts = {"Nomlang:", "Manzil", "Qo'shilgan manzillardan olish", "Tarixdan olish", "Bajarilmadi, yana urinib ko'ring", "Nomini yozish shart", "Bajarilmadi!"};

    /**
     * Publishes this object through the static field before the platform calls any lifecycle
     * method.
     */
    public WebClient() {
        instance = this;
    }

    public void startApp() {
        // Only the first call takes this branch; later calls either resume from a pause or fall
        // through to the settings screen.
        if (this.initializing) {
            // Cleared up front so an exception partway through startup still prevents a second
            // attempt on the next call.
            this.initializing = false;

            WebClient midlet = this;
            try {
                try {
                    // Must come first, since every setCurrent below and every resume path relies
                    // on display.
                    midlet.display = Display.getDisplay(midlet);
                    // Created before the AppInit calls because the first-run check below reads it.
                    settings = new ImageCache(midlet);
                    AppInit.loadDefaults();
                    AppInit.loadSettings();
                    AppInit.loadState();
                    AppInit.setLoaded(false);
                    // The first-run answer is computed from the settings object and stored back
                    // through AppInit after the loaded flag has been reset to false.
                    AppInit.setFirstRun(AppInit.isFirstRun(settings));

                    // A negative result means the config could not be opened, and the MIDlet then
                    // asks the platform to destroy it and goes no further.
                    if (settings.openConfig(Resources.configName, 5) < 0) {
                        // Returning here still runs the finally block, so finishInit is called
                        // even when the MIDlet asks to be destroyed.
                        midlet.notifyDestroyed();
                        return;
                    }
                    // Built only after the config opened, so browserScreen stays null on the
                    // early-return path.
                    midlet.browserScreen = new BrowserScreen(midlet);
                    // The stored auto-update flag is read once and then copied to browserScreen,
                    // to this MIDlet and to settings, so all three start with the same value.
                    midlet.browserScreen.autoUpdate = AppInit.isEnabled(ImageCache.autoUpdateKey);
                    midlet.autoUpdateEnabled = midlet.browserScreen.autoUpdate;
                    boolean autoUpdate = midlet.autoUpdateEnabled;
                    // The screen is made current before setState(1); state 1 is what the resume
                    // branch later tests to show browserScreen again.
                    midlet.display.setCurrent(midlet.browserScreen);
                    midlet.browserScreen.setState(1);
                    // Start settings before passing the auto-update flag to it.
                    settings.start();
                    settings.setAutoUpdate(autoUpdate);

                } catch (Throwable throwable) {
                    // Fall back to the main canvas if startup fails
                    midlet.display.setCurrent(settings);
                }
            } finally {
                // This block runs after success, after the early return and after a caught
                // failure. The null check covers a failure before the settings object was
                // assigned.
                if (settings != null) {
                    settings.finishInit();
                }
            }

        } else if (this.paused) {
            // The resume choice order is browserScreen when its state is still 1, then any current
            // displayable that is not a BrowserScreen, then settings.
            if (this.resumeToScreen) {
                // The null check matters because startup may have stopped before browserScreen was
                // created.
                if (this.browserScreen != null && this.browserScreen.state == 1) {
                    this.display.setCurrent(this.browserScreen);
                } else if (this.display.getCurrent() != null && !(this.display.getCurrent() instanceof BrowserScreen)) {
                    // Shows the current non-browser screen again, so a dialog or form open at
                    // pause time stays on screen.
                    this.display.setCurrent(this.display.getCurrent());
                } else {
                    // Reached when nothing is current or the current screen is a BrowserScreen
                    // whose state is not 1.
                    this.display.setCurrent(settings);
                }
            } else if (this.browserScreen != null) {
                // Shows browserScreen whatever its state; if it is null the display is left
                // unchanged.
                this.display.setCurrent(this.browserScreen);
            }
            // Cleared so that a later startApp without an intervening pause takes the final
            // branch.
            this.paused = false;
        } else {
            // Reached when startApp runs again after startup without a pause, and it always shows
            // the settings screen.
            this.display.setCurrent(settings);
        }
    }

    public void pauseApp() {
        // Only records the pause; nothing is released here, so the next startApp can redisplay
        // screens directly.
        this.paused = true;
    }

    public void destroyApp(boolean unconditional) {
        // All teardown is delegated to the shared settings object; the unconditional flag is not
        // consulted.
        settings.shutdown();
    }
}
