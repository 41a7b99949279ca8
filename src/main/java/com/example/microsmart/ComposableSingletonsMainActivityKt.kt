package com.example.microsmart

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TabPosition
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/** Composable lambdas of MainActivity that capture nothing, created once and shared. */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$MainActivityKt` {
    internal val lambda_1: Function2<Composer, Int, Unit> =
        composableLambdaInstance(148929821, false, `ComposableSingletons$MainActivityKt$1`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_2: Function2<Composer, Int, Unit> =
        composableLambdaInstance(749447910, false, `ComposableSingletons$MainActivityKt$21`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * A Function3 whose first parameter is RowScope is content with a RowScope receiver. It can
     * only be passed to a slot that lays its children out in a row. The same rules on the key and
     * on capturing nothing apply here.
     */
    internal val lambda_3: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1322208817, false, `ComposableSingletons$MainActivityKt$32`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_4: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1589382639, false, `ComposableSingletons$MainActivityKt$43`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_5: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1174998838, false, `ComposableSingletons$MainActivityKt$54`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_6: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1041411927, false, `ComposableSingletons$MainActivityKt$65`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_7: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-328578994, false, `ComposableSingletons$MainActivityKt$76`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_8: Function2<Composer, Int, Unit> =
        composableLambdaInstance(570626245, false, `ComposableSingletons$MainActivityKt$87`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_9: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1988101263, false, `ComposableSingletons$MainActivityKt$98`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * The number in a val's name and the suffix of the class it wraps are independent of each
     * other. This val wraps the class with suffix 2, not 10. Each val is bound only to the class
     * named in its own initializer, so renumbering either side leaves the other unchanged.
     */
    internal val lambda_10: Function2<Composer, Int, Unit> =
        composableLambdaInstance(755727350, false, `ComposableSingletons$MainActivityKt$2`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_11: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1108382735, false, `ComposableSingletons$MainActivityKt$12`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_12: Function2<Composer, Int, Unit> =
        composableLambdaInstance(2140125297, false, `ComposableSingletons$MainActivityKt$13`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_13: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1731570304, false, `ComposableSingletons$MainActivityKt$14`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_14: Function2<Composer, Int, Unit> =
        composableLambdaInstance(2144476511, false, `ComposableSingletons$MainActivityKt$15`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_15: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1159629142, false, `ComposableSingletons$MainActivityKt$16`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_16: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1195799046, false, `ComposableSingletons$MainActivityKt$17`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_17: Function2<Composer, Int, Unit> =
        composableLambdaInstance(2000077025, false, `ComposableSingletons$MainActivityKt$18`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_18: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1010983958, false, `ComposableSingletons$MainActivityKt$19`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_19: Function2<Composer, Int, Unit> =
        composableLambdaInstance(440736740, false, `ComposableSingletons$MainActivityKt$20`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_20: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1756956396, false, `ComposableSingletons$MainActivityKt$22`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_21: Function2<Composer, Int, Unit> =
        composableLambdaInstance(189336867, false, `ComposableSingletons$MainActivityKt$23`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_22: Function2<Composer, Int, Unit> =
        composableLambdaInstance(701879782, false, `ComposableSingletons$MainActivityKt$24`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_23: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1047521180, false, `ComposableSingletons$MainActivityKt$25`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_24: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-534978265, false, `ComposableSingletons$MainActivityKt$26`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_25: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1044385749, false, `ComposableSingletons$MainActivityKt$27`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_26: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(12095149, false, `ComposableSingletons$MainActivityKt$28`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_27: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1445714062, false, `ComposableSingletons$MainActivityKt$29`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_28: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-883971496, false, `ComposableSingletons$MainActivityKt$30`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * This lambda takes the List of TabPosition that a Material 3 tab row passes to its indicator
     * slot, one entry per tab in tab order. It must read positions from that list rather than hold
     * any of its own, since it is shared by every caller. An empty list has no selected tab to
     * draw an indicator under.
     */
    internal val lambda_29: Function3<List<TabPosition>, Composer, Int, Unit> =
        composableLambdaInstance(-289125093, false, `ComposableSingletons$MainActivityKt$31`.INSTANCE) as Function3<List<TabPosition>, Composer, Int, Unit>
    internal val lambda_30: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1570785754, false, `ComposableSingletons$MainActivityKt$33`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_31: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1793421638, false, `ComposableSingletons$MainActivityKt$34`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_32: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1208649988, false, `ComposableSingletons$MainActivityKt$35`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_33: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1224230879, false, `ComposableSingletons$MainActivityKt$36`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_34: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-626527299, false, `ComposableSingletons$MainActivityKt$37`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_35: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(48632827, false, `ComposableSingletons$MainActivityKt$38`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_36: Function2<Composer, Int, Unit> =
        composableLambdaInstance(2136967190, false, `ComposableSingletons$MainActivityKt$39`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_37: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-635862107, false, `ComposableSingletons$MainActivityKt$40`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_38: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-101912519, false, `ComposableSingletons$MainActivityKt$41`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_39: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1553258651, false, `ComposableSingletons$MainActivityKt$42`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_40: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1853793444, false, `ComposableSingletons$MainActivityKt$44`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_41: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(826498432, false, `ComposableSingletons$MainActivityKt$45`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_42: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(396840126, false, `ComposableSingletons$MainActivityKt$46`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_43: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1691943404, false, `ComposableSingletons$MainActivityKt$47`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_44: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-666559237, false, `ComposableSingletons$MainActivityKt$48`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_45: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1105865891, false, `ComposableSingletons$MainActivityKt$49`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_46: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-772564514, false, `ComposableSingletons$MainActivityKt$50`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_47: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1155328392, false, `ComposableSingletons$MainActivityKt$51`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_48: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-432686238, false, `ComposableSingletons$MainActivityKt$52`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_49: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(352828940, false, `ComposableSingletons$MainActivityKt$53`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_50: Function2<Composer, Int, Unit> =
        composableLambdaInstance(597617275, false, `ComposableSingletons$MainActivityKt$55`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_51: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-359656668, false, `ComposableSingletons$MainActivityKt$56`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_52: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(793632613, false, `ComposableSingletons$MainActivityKt$57`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_53: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1650951813, false, `ComposableSingletons$MainActivityKt$58`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_54: Function2<Composer, Int, Unit> =
        composableLambdaInstance(405860530, false, `ComposableSingletons$MainActivityKt$59`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_55: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1412783219, false, `ComposableSingletons$MainActivityKt$60`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_56: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1153567057, false, `ComposableSingletons$MainActivityKt$61`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_57: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-458978167, false, `ComposableSingletons$MainActivityKt$62`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_58: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1003850741, false, `ComposableSingletons$MainActivityKt$63`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_59: Function2<Composer, Int, Unit> =
        composableLambdaInstance(960547741, false, `ComposableSingletons$MainActivityKt$64`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_60: Function2<Composer, Int, Unit> =
        composableLambdaInstance(688111454, false, `ComposableSingletons$MainActivityKt$66`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_61: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-667342971, false, `ComposableSingletons$MainActivityKt$67`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_62: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1937592246, false, `ComposableSingletons$MainActivityKt$68`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_63: Function2<Composer, Int, Unit> =
        composableLambdaInstance(406232377, false, `ComposableSingletons$MainActivityKt$69`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_64: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-983054867, false, `ComposableSingletons$MainActivityKt$70`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_65: Function2<Composer, Int, Unit> =
        composableLambdaInstance(553893552, false, `ComposableSingletons$MainActivityKt$71`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_66: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1155785006, false, `ComposableSingletons$MainActivityKt$72`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_67: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1602233871, false, `ComposableSingletons$MainActivityKt$73`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_68: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-2082494959, false, `ComposableSingletons$MainActivityKt$74`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_69: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1344547796, false, `ComposableSingletons$MainActivityKt$75`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_70: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1183707528, false, `ComposableSingletons$MainActivityKt$77`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_71: Function2<Composer, Int, Unit> =
        composableLambdaInstance(331879051, false, `ComposableSingletons$MainActivityKt$78`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_72: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-972419895, false, `ComposableSingletons$MainActivityKt$79`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_73: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1824248372, false, `ComposableSingletons$MainActivityKt$80`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_74: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-105353750, false, `ComposableSingletons$MainActivityKt$81`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_75: Function2<Composer, Int, Unit> =
        composableLambdaInstance(289271994, false, `ComposableSingletons$MainActivityKt$82`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_76: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1237748933, false, `ComposableSingletons$MainActivityKt$83`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_77: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1447036885, false, `ComposableSingletons$MainActivityKt$84`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_78: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-486924913, false, `ComposableSingletons$MainActivityKt$85`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_79: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1598181160, false, `ComposableSingletons$MainActivityKt$86`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_80: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-104010337, false, `ComposableSingletons$MainActivityKt$88`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_81: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-228456896, false, `ComposableSingletons$MainActivityKt$89`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_82: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(730731132, false, `ComposableSingletons$MainActivityKt$90`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_83: Function2<Composer, Int, Unit> =
        composableLambdaInstance(628403515, false, `ComposableSingletons$MainActivityKt$91`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_84: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1254467708, false, `ComposableSingletons$MainActivityKt$92`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_85: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(648712310, false, `ComposableSingletons$MainActivityKt$93`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_86: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1434587651, false, `ComposableSingletons$MainActivityKt$94`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_87: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1381853038, false, `ComposableSingletons$MainActivityKt$95`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_88: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1819242235, false, `ComposableSingletons$MainActivityKt$96`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_89: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1263498172, false, `ComposableSingletons$MainActivityKt$97`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_90: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-868179034, false, `ComposableSingletons$MainActivityKt$99`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_91: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1285431543, false, `ComposableSingletons$MainActivityKt$100`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_92: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1693329698, false, `ComposableSingletons$MainActivityKt$101`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_93: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(481102809, false, `ComposableSingletons$MainActivityKt$102`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_94: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(150655322, false, `ComposableSingletons$MainActivityKt$103`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_95: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1615221061, false, `ComposableSingletons$MainActivityKt$104`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_96: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-118237503, false, `ComposableSingletons$MainActivityKt$105`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_97: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1330464392, false, `ComposableSingletons$MainActivityKt$106`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_98: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1660911879, false, `ComposableSingletons$MainActivityKt$107`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_99: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-196346140, false, `ComposableSingletons$MainActivityKt$108`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * Here too the suffix runs from 3 upward while the val numbers continue from 100. References
     * elsewhere go through the val name, so the class suffix is never what a caller depends on.
     */
    internal val lambda_100: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1498354708, false, `ComposableSingletons$MainActivityKt$3`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_101: Function2<Composer, Int, Unit> =
        composableLambdaInstance(174603355, false, `ComposableSingletons$MainActivityKt$4`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_102: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-541237682, false, `ComposableSingletons$MainActivityKt$5`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_103: Function2<Composer, Int, Unit> =
        composableLambdaInstance(13690511, false, `ComposableSingletons$MainActivityKt$6`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_104: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1280385668, false, `ComposableSingletons$MainActivityKt$7`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_105: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1618673218, false, `ComposableSingletons$MainActivityKt$8`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_106: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-75651299, false, `ComposableSingletons$MainActivityKt$9`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_107: Function2<Composer, Int, Unit> =
        composableLambdaInstance(93492476, false, `ComposableSingletons$MainActivityKt$10`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_108: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(177915757, false, `ComposableSingletons$MainActivityKt$11`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
}
