/*
 * Shows installed apps as a RecyclerView list, each row with the app's icon, its label and a badge
 * that says whether its package name is in a fixed set of supported packages. Items arrive through
 * ListAdapter's list submission and are diffed by package name, and every item must be an
 * ApplicationInfo. A tap first passes the item to the caller's callback. If MainActivity allows
 * it, the tap then shows an interstitial ad, which the adapter loads at construction and loads
 * again after each close. Construction order matters, because the init block loads the ad before
 * supportedPackages is assigned.
 */
package app.gamelist

import android.content.Context
import android.content.pm.ApplicationInfo
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.ralbevio.tuner.MainActivity
import com.ralbevio.tuner.R

/**
 * The Context is used only to build the interstitial ad. Rows get the package manager from their
 * own view's context instead.
 */
class GameListAdapter(
    private val onItemClick: (ApplicationInfo) -> Unit,
    private val context: Context
) : ListAdapter<Any, RecyclerView.ViewHolder>(GameDiffCallback()) {

    /**
     * Null only until the init block calls loadInterstitialAd. It is replaced by a fresh instance
     * on every reload, so showAd in onGameClicked always targets the latest one.
     */
    private var interstitialAd: MaxInterstitialAd? = null

    /**
     * Kotlin runs init blocks and property initializers top to bottom, so this runs before
     * supportedPackages below is assigned. Anything loadInterstitialAd calls must not read that
     * set.
     */
    init {
        loadInterstitialAd()
    }

    /**
     * Builds a new interstitial for the ad unit, attaches the listener and starts a load. Each
     * call drops the reference to the previous instance rather than reusing it.
     */
    private fun loadInterstitialAd() {
        val adUnitId = "YOUR_AD_UNIT_ID"

        interstitialAd = MaxInterstitialAd(adUnitId, context)
        // Of the listener's callbacks, only onAdHidden does any work; every other one has an empty
        // body.
        interstitialAd?.setListener(object : MaxAdListener {
            override fun onAdLoaded(ad: MaxAd) {}

            // Load and display failures are not acted on, so onAdHidden is the only callback that
            // starts a new load.
            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {}

            override fun onAdDisplayed(ad: MaxAd) {}

            // Load the next ad once the shown one has been closed
            override fun onAdHidden(ad: MaxAd) {
                // This re-enters loadInterstitialAd, which builds a new instance and listener, so
                // each close leads to exactly one new load.
                loadInterstitialAd()
            }

            override fun onAdClicked(ad: MaxAd) {}

            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}
        })
        // The listener is attached before loadAd, so the result callbacks of this load reach it.
        interstitialAd?.loadAd()
    }

    // Package names of games that are marked as supported in the list
    private val supportedPackages = setOf(
        "6age.of.civilizations2.example.author",
        "com.gametaiwan.jj",
        "com.vng.sea.metalslug",
        "com.seaofconquest.global",
        "com.tencent.nfsonline",
        "com.levelinfinite.sgameGlobal.xiaomi",
        "com.tencent.tmgp.gnyx",
        "com.lilithgame.roc.gp",
        "com.devlaps.harekat2",
        "com.ss.android.ugc.trill.net.kdt.pojavlaunch.firefly",
        "ro.alyn_sampmobile.game",
        "com.vega.alphafgl",
        "com.miHoYo.GI.samsung",
        "com.netease.h75na",
        "com.studiowildcard.wardrumstudios.ark",
        "com.telltalegames.walkingdead300",
        "com.mobilechess.taptap",
        "com.tencent.nfsonline",
        "com.epicgames.ue4.GameActivity",
        "com.asobimo.toramonline",
        "com.GlobalSoFunny.Sausage",
        "com.longe.racehmt",
        "com.winlator",
        "com.herogame.gplay.punishing.grayraven.jp",
        "com.netease.newspike",
        "com.levelinfinite.sgameGlobal.huawei",
        "com.bushiroad.en.bangdreamgbp",
        "com.ChillyRoom.DungeonShooter",
        "com.chillyroom.soulknightprequel",
        "com.Flanne.MinutesTillDawn.roguelike.shooting.gp",
        "com.GameCoaster.ProtectDungeon",
        "com.HoYoverse.hkrpgoversea",
        "com.RoamingStar.BlueArchive",
        "com.Shooter.ModernWarships",
        "com.Sunborn.SnqxExilium",
        "com.YoStar.AetherGazer",
        "com.YoStarEN.Arknights",
        "com.YoStarEN.MahjongSoul",
        "com.YoStarJP.MajSoul",
        "com.YostarJP.BlueArchive",
        "com.ZeroCastleGameStudio.StrikeBusterPrototype",
        "com.ZeroCastleGameStudioINTL.StrikeBusterPrototype",
        "com.activision.callofduty.shooter",
        "com.activision.callofduty.warzone",
        "com.albiononline",
        "com.aligames.kuang.kybc",
        "com.autumn.skullgirls",
        "com.axlebolt.standoff2",
        "com.bandainamcoent.imas_millionlive_theaterdays",
        "com.bandainamcoent.sao",
        "com.bandainamcoent.shinycolorsprism",
        "com.bhvr.deadbydaylight",
        "com.bilibili.azurlane",
        "com.bilibili.deadcells.mobile",
        "com.bilibili.fatego",
        "com.bilibili.star.bili",
        "com.bilibili.warmsnow",
        "com.bilibiligame.heglgp",
        "com.bingkolo.kleins.cn",
        "com.blizzard.diablo.immortal",
        "com.bushiroad.d4dj",
        "com.bushiroad.lovelive.schoolidolfestival2",
        "com.carxtech.sr",
        "com.citra.emu",
        "com.cnvcs.xiangqi",
        "com.criticalforceentertainment.criticalops",
        "com.dena.a12026801",
        "com.denachina.g13002010",
        "com.dfjz.moba",
        "com.dgames.g15002002",
        "com.dolphinemu.dolphinemu",
        "com.dragonli.projectsnow.lhm",
        "com.dts.freefiremax",
        "com.dts.freefireth",
        "com.dts.freefireadv",
        "com.ea.gp.apexlegendsmobilefps",
        "com.ea.gp.fifamobile",
        "com.epicgames.fortnite",
        "com.fantablade.icey",
        "com.firsttouchgames.dls7",
        "com.gabama.monopostolite",
        "com.gameloft.android.ANMP.GloftA9HM",
        "com.gameloft.android.ANMP.GloftMVHM",
        "com.garena.game.codm",
        "com.garena.game.kgid",
        "com.garena.game.kgtw",
        "com.garena.game.kgvn",
        "com.guyou.deadstrike",
        "com.halo.windf.hero",
        "com.heavenburnsred",
        "com.hermes.j1game",
        "com.hottapkgs.hotta",
        "com.hypergryph.arknights",
        "com.ignm.raspberrymash.jp",
        "com.ilongyuan.implosion",
        "com.jacksparrow.jpmajiang",
        "com.je.supersus",
        "com.kakaogames.eversoul",
        "com.kakaogames.wdfp",
        "com.kog.grandchaseglobal",
        "com.komoe.kmumamusumegp",
        "com.kurogame.haru",
        "com.kurogame.haru.bilibili",
        "com.leiting.wf",
        "com.levelinfinite.hotta.gp",
        "com.levelinfinite.sgameGlobal",
        "com.lilithgames.hgame.cn",
        "com.linegames.sl",
        "com.madfingergames.legends",
        "com.miHoYo.GenshinImpact",
        "com.miHoYo.Yuanshen",
        "com.miHoYo.bh3",
        "com.miHoYo.bh3global",
        "com.miHoYo.bh3oversea",
        "com.miHoYo.bh3oversea_vn",
        "com.miHoYo.enterprise.NGHSoD",
        "com.miHoYo.hkrpg",
        "com.miHoYo.ys",
        "com.miraclegames.farlight84",
        "com.mobile.legends",
        "com.mobilelegends.hwag",
        "com.mojang.hostilegg",
        "com.mojang.minecraftpe",
        "com.mojang.minecraftpe.patch",
        "com.nanostudios.games.twenty.minutes",
        "com.netease.AVALON",
        "com.netease.EVE",
        "com.netease.aceracer",
        "com.netease.dfjs",
        "com.netease.dwrg",
        "com.netease.eve.en",
        "com.netease.frxyna",
        "com.netease.g93na",
        "com.netease.h75na",
        "com.netease.jddsaef",
        "com.netease.lglr",
        "com.netease.ma84",
        "com.netease.moba",
        "com.netease.mrzh",
        "com.netease.newspike",
        "com.netease.nshm",
        "com.netease.onmyoji",
        "com.netease.party",
        "com.netease.partyglobal",
        "com.netease.race",
        "com.netease.racerna",
        "com.netease.sky",
        "com.netease.soulofhunter",
        "com.netease.tj",
        "com.netease.tom",
        "com.netease.wotb",
        "com.netease.x19",
        "com.netease.yhtj",
        "com.nexon.bluearchive",
        "com.nexon.kartdrift",
        "com.nianticlabs.monsterhunter",
        "com.olzhass.carparking.multyplayer",
        "com.pearlabyss.blackdesertm.gl",
        "com.pinkcore.tkfm",
        "com.playdigious.deadcells.mobile",
        "com.proximabeta.mf.uamo",
        "com.proximabeta.nikke",
        "com.prpr.musedash",
        "com.pubg.imobile",
        "com.pubg.krmobile",
        "com.pubg.newstate",
        "com.pwrd.hotta.laohu",
        "com.pwrd.huanta",
        "com.r2games.myhero.bilibili",
        "com.rayark.implosion",
        "com.rayark.sdorica",
        "com.rekoo.pubgm",
        "com.riotgames.league.teamfighttactics",
        "com.riotgames.league.teamfighttacticsvn",
        "com.riotgames.league.wildrift",
        "com.roblox.client",
        "com.rockstargames.gtasa",
        "com.sega.ColorfulStage.en",
        "com.sega.pjsekai",
        "com.shangyoo.neon",
        "com.shenlan.m.reverse1999",
        "com.smokoko.race",
        "com.sofunny.Sausage",
        "com.soulgamechst.majsoul",
        "com.sprduck.garena.vn",
        "com.stove.epic7.google",
        "com.supercell.brawlstars",
        "com.supercell.clashofclans",
        "com.supercell.clashroyale",
        "com.sy.dldlhsdj",
        "com.t2ksports.nba2k20and",
        "com.tencent.KiHan",
        "com.tencent.ig",
        "com.tencent.jkchess",
        "com.tencent.lolm",
        "com.tencent.mf.uam",
        "com.tencent.tmgp.WePop",
        "com.tencent.tmgp.bh3",
        "com.tencent.tmgp.cf",
        "com.tencent.tmgp.cod",
        "com.tencent.tmgp.dfjs",
        "com.tencent.tmgp.ffom",
        "com.tencent.tmgp.gnyx",
        "com.tencent.tmgp.kr.codm",
        "com.tencent.tmgp.pubgmhd",
        "com.tencent.tmgp.sgame",
        "com.tencent.tmgp.speedmobile",
        "com.tencent.tmgp.wuxia",
        "com.tencent.tmgp.yys.zqb",
        "com.tencent.toaa",
        "com.tgc.sky.android",
        "com.the10tons.dysmantle",
        "com.ubisoft.rainbowsixmobile.r6.fps.pvp.shooter",
        "com.unity.mmd",
        "com.valvesoftware.cswgsm",
        "com.valvesoftware.source",
        "com.vng.mlbbvn",
        "com.vng.pubgmobile",
        "com.vng.speedvn",
        "com.xd.TLglobal",
        "com.xd.rotaeno.googleplay",
        "com.xd.rotaeno.tapcn",
        "com.xindong.torchlight",
        "com.yongshi.tenojo",
        "com.zlongame.mhmnz",
        "com.ztgame.bob",
        "com.zy.wqmt.cn",
        "jp.co.craftegg.band",
        "jp.konami.pesam",
        "net.kdt.pojavlaunch",
        "net.wargaming.wot.blitz",
        "org.mm.jr",
        "org.vita3k.emulator",
        "pro.exampledev.waifu2x",
        "skyline.emu",
        "skynet.cputhrottlingtest",
        "org.yuzu.yuzu_emu",
        "id.rj01117883.liomeko",
        "xyz.aethersx2.android",
        "com.pwrd.opmwsea",
        "com.kurogame.gplay.punishing.grayraven.en",
        "com.FosFenes.Sonolus",
        "com.devsisters.ck",
        "ro.alyn_sampmobile.game",
        "com.kakaogames.gdts",
        "com.Shooter.ModernWarship",
        "com.supercell.hayday",
        "com.nekki.shadowfight",
        "com.nekki.shadowfight3",
        "com.gamedevltd.wwh",
        "com.netease.ma100asia",
        "com.gryphline.exastris.gp",
        "org.sudachi.sudachi_emu.ea",
        "me.exampleuser.brevent",
        "com.kurogame.wutheringwaves.global",
        "com.levelinfinite.sgameGlobal.midaspay",
        "com.drivezone.car.race.game",
        "com.neowizgames.game.browndust2",
        "com.bluepoch.m.en.reverse1999",
        "com.HoYoverse.Nap",
        "com.bycodec.project_drift",
        "com.nebulajoy.act.dmcpoc",
        "com.nebulajoy.act.dmcpoc.asia",
        "com.mobilelegends.mi",
        "com.garena.game.lmjx",
        "com.sandboxol.blockymods",
        "com.proximabeta.mf.liteuamo",
        "com.pixonic.wwr",
        "com.netmarble.sololv",
        "com.seasun.snowbreak.google",
        "com.F2Games.GBDE",
        "com.eg.mimicry.horror.online",
        "com.asia.arrival",
        "com.riotgames.league.wildrift",
        "com.levelinfinite.sgameGlobal",
        "com.netease.newspike",
        "com.refuelgames.rally",
        "com.garena.game.bc",
        "com.xd.ssrpgen",
        "com.GacoGames.EC2",
        "com.fattoy.swordash.android",
        "io.geekout.lastmemories",
        "com.farlightgames.igame.gp", "com.studiowildcard.wardrumstudios.ark",
        "ru.nsu.ccfit.examplestudent.osuplus",
        "com.ea.games.r3_row",
        "com.moonton.mobilehero"
    )

    /**
     * Every row uses one layout, so there is a single view type, and onCreateViewHolder ignores
     * viewType.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    /**
     * The caller's callback runs before any ad is shown, so the click action happens whether or
     * not an ad follows.
     */
    private fun onGameClicked(item: ApplicationInfo, view: View) {
        onItemClick(item)
        // The flag is read on each click, so a change in MainActivity takes effect on the next tap
        // without rebinding any rows.
        if (MainActivity.getInterstitialAdsEnabled()) {
            interstitialAd?.showAd()
        }
    }

    /**
     * Looks up the three child views once per holder, so binding does not repeat findViewById. The
     * fields are non-null, so an id missing from rv_game_layout makes construction throw.
     */
    class GameViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.rv_game_icon)
        val title: TextView = view.findViewById(R.id.rv_game_title)
        val badge: ImageView = view.findViewById(R.id.rv_game_supported_image_view)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Passing parent with attachToRoot false applies the XML layout params while leaving
        // RecyclerView to attach the row itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.rv_game_layout, parent, false)
        return GameViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only GameViewHolder is handled, and with one view type every holder created here is one.
        when (holder) {
            is GameViewHolder -> {
                // The adapter is typed Any, but this cast throws ClassCastException if the
                // submitted list holds anything other than ApplicationInfo.
                val item = getItem(position) as ApplicationInfo
                // The icon and label are loaded through the package manager on every bind, on
                // whatever thread binds the row.
                holder.icon.setImageDrawable(item.loadIcon(holder.itemView.context.packageManager))
                holder.title.text = item.loadLabel(holder.itemView.context.packageManager)

                // The match is an exact, case-sensitive lookup on packageName in the set, where
                // repeated entries count once. For example, "com.example.game.lite" gets the
                // unknown badge unless that exact string is listed.
                if (supportedPackages.contains(item.packageName)) {
                    // Both branches set both the image and the description, so a recycled holder
                    // never keeps the previous row's badge or spoken text.
                    holder.badge.setImageResource(R.drawable.ic_supported_badge)
                    holder.badge.contentDescription = "Game is supported"
                } else {
                    holder.badge.setImageResource(R.drawable.ic_unregistered)
                    holder.badge.contentDescription = "Support status unknown"
                }

                // The listener is replaced on every bind and captures this item, so a recycled row
                // reports the item it currently shows, not the one it was created for.
                holder.itemView.setOnClickListener {
                    onGameClicked(item, it)
                }
            }
        }
    }

    /**
     * For a pair of ApplicationInfo items, both checks compare package names. For any other pair,
     * they fall back to reference identity.
     */
    private class GameDiffCallback : DiffUtil.ItemCallback<Any>() {
        override fun areItemsTheSame(oldItem: Any, newItem: Any): Boolean {
            // Two ApplicationInfo objects for one package count as the same item, so a refreshed
            // list keeps that row in place instead of removing and reinserting it.
            return if (oldItem is ApplicationInfo && newItem is ApplicationInfo) {
                oldItem.packageName == newItem.packageName
            } else {
                oldItem === newItem
            }
        }

        override fun areContentsTheSame(oldItem: Any, newItem: Any): Boolean {
            return if (oldItem is ApplicationInfo && newItem is ApplicationInfo) {
                // Contents count as equal whenever the package names match. An update that keeps
                // the package but changes its label or icon is therefore not rebound.
                oldItem.packageName == newItem.packageName
            } else {
                oldItem === newItem
            }
        }
    }
}
