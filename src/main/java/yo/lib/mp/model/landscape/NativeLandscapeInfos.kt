/*
 * Holds the built-in landscape descriptions as text and registers them with
 * LandscapeInfoCollection. load walks the DESCRIPTIONS array in index order and turns each entry
 * into an info object through createInfo. It then sets trial values for two ids and puts every
 * result into the collection, so the collection only holds these landscapes after load has run.
 * The other constants are shared values that play no part in loading.
 */
package yo.lib.mp.model.landscape

import debug.DebugFlags

object NativeLandscapeInfos {
    /**
     * Eleven entries, numbered 0 to 10 by the inline markers, each wrapping one text. The texts
     * are JSON-like rather than strict JSON: many keys are unquoted, and most numbers such as
     * width, height and horizonLevel are written as strings. The about values also run across
     * several lines. Only the ocean entry's water block uses bare numbers. The set of keys differs
     * per entry: only some have a landscape block, propertiesUi, actions or surpriseMenuUi, and
     * the sky entry has neither horizonLevel nor portrait.
     */
    private val DESCRIPTIONS = arrayOf(
        // 0
        NativeLandscapeDescription("""{
    name:"Village", 
    type:"plugin", 
    id:"com.yowindow.village",
    width:"960", 
    height:"960", 
    horizonLevel:"545",
    "overlayCopyrightBar": "true",
	portrait:{
		pivot:{
			x:"420",
			y:"720"
		},
		undisclosedSize: {
			width:"540",
			height:"0"
		}
	},
    landscape: {
        pivot:{
			x:"480",
			y:"720"
		},
        undisclosedSize: {
            width:"960",
            height:"0"
        }
    },
about:"(C) Acme Studio
Art: Mark Dalton
Programming: Oliver Grant"
}"""),
        // 1
        NativeLandscapeDescription(
            """{
    name:"Experiment", 
    type:"plugin", 
    id:"com.yowindow.village2",
    width:"960", 
    height:"960", 
    horizonLevel:"650",
    yMinPan:"180",
    "overlayCopyrightBar": "true",
	portrait:{
		pivot:{
			x:"450",
			y:"750"
		},
		undisclosedSize: {
			width:"310",
			height:"0"
		}
	},
    landscape:{
		pivot: {
			x: "480",
			y:"750"
        },
        undisclosedSize: {
            width:"520",
            height:"0"
        }
    },
        "propertiesUi": [
            {
                "type": "checkBox",
                "id": "navGraph",
                "label": "Navigation graph",
                "default": "false",
                "development": "true"
            },
            {
                "type": "checkBox",
                "id": "showMoodIndicator",
                "label": "Mood indicator",
                "default": "false",
                "development": "true"
            }
        ]
        ,
        "actions": [
            "#1",
            "#2",
            "#test_grandpa",
            "#test_grandma",
            "#test_dog",
            "#test_cat",
            "#test_horse",
            "#test_cow",
            "#kite",
            "patty_cake",
            "fish",
            "mona",
            "grandma",
            "cat",
            "dog",
            "#turns",
            "spade",
            "milk",
            "pig_chase",
            "snowman",
            "skating",
            "ski",
            "cup",
            "book",
            "sleigh",
            "tractor",
            "balalayka",
            "guitar",
            "artist",
            "bench",
            "dog_play",
            "cow",
            "horse",
            "tamburin",
            "cart",
            "bucket",
            "workout",
            "yoga",
            "tree",
            "mushroom",
            "thinking",
            "sunbathe",
            "swim",
            "duck",
            "scythe",
            "axe"
        ],

about:"(C) Acme Studio
Art: Mark Dalton, Nina Foster
Programming: Oliver Grant"
}"""),
        // 2
        NativeLandscapeDescription(
            """{
    name: "Town", 
    type: "plugin", 
    id: "com.yowindow.town",
    width: "1786", 
    height: "1200", 
    horizonLevel: "388",
    hudConflictLevel : "731",
    "overlayCopyrightBar": "true",
    about: "(C) Acme Studio
Art: Clara Benton, Mark Dalton, Victor Hale, Nina Foster
Programming: Oliver Grant",
	portrait:{
		pivot:{
			x:"893",
			y:"748"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}"""
        ),
        // 3
        NativeLandscapeDescription(
            """{
    name: "Americana", 
    type: "plugin", 
    id: "com.yowindow.americana",
    width: "1800", 
    height: "1200", 
    horizonLevel: "315",
    hudConflictLevel : "740",
    "overlayCopyrightBar": "true",
    about: "(C) Acme Studio
Art: Art: Irene Walsh, Simon T. Reed
Programming: Oliver Grant",
	portrait:{
		pivot:{
			x:"900",
			y:"700"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}"""
        ),
        // 4
        NativeLandscapeDescription(
            """{
    name: "Station", 
    type: "plugin", 
    id: "com.yowindow.station",
    width: "1800", 
    height: "1200", 
    horizonLevel: "370",
    hudConflictLevel : "740",
    "overlayCopyrightBar": "true",
    about: "(C) Acme Studio
Art: Irene Walsh, Simon T. Reed
Programming: Oliver Grant",
	portrait:{
		pivot:{
			x:"900",
			y:"700"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}"""
        ),
        // 5
        NativeLandscapeDescription(
            """{
                name: "Valley", 
                type: "plugin", 
                id: "com.yowindow.valley",
   width: "1280", 
   height: "960", 
   horizonLevel: "310",
   "overlayCopyrightBar": "true",
   about: "(C) Acme Studio
Art: Mark Dalton, Paul Turner
Programming: Oliver Grant",
	portrait:{
		pivot:{
			x:"570",
			y:"520"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}"""
        ),
        //6
        NativeLandscapeDescription(
            """{name: "Seaside", type: "plugin", id: "com.yowindow.seaside",
    width: "1280", 
    height: "960", 
    horizonLevel: "275",
    "overlayCopyrightBar": "true",
    about: "(C) Acme Studio
Art: Paul Turner, Mark Dalton
Programming: Oliver Grant",
	portrait:{
		pivot:{
			x:"640",
			y:"520"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}"""
        ),
        // 7
        NativeLandscapeDescription(
            """{
        name: "Airport", 
        type: "plugin", 
        id: "com.yowindow.airport",
        width: "1600", 
        height: "960", 
        horizonLevel: "566",
        "overlayCopyrightBar": "true",
        about: "(C) Acme Studio
Art: Clara Benton, Mark Dalton
Programming: Oliver Grant",
	portrait:{
		pivot:{
			x:"800",
			y:"520"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}"""
        ),
        // 8
        NativeLandscapeDescription(
            """{name: "Pagoda", type: "plugin", id: "com.yowindow.oriental",
   width: "1280", 
   height: "1400", 
   horizonLevel: "795",
   "overlayCopyrightBar": "true",
   about: "(C) Acme Studio
Art: Clara Benton, Mark Dalton
Programming: Oliver Grant",
	portrait:{
		pivot:{
			x:"680",
			y:"960"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}"""
        ),
        // 9
        NativeLandscapeDescription(
            """
{
    name:"Ocean", 
    type:"plugin", 
    id:"com.yowindow.ocean",
    width:"960", 
    height:"200", 
    horizonLevel:"0",
    yMaxPan:"150",
    "overlayCopyrightBar": "true",
    about:"(C) Acme Studio",
	portrait:{
		pivot:{
			x:"480",
			y:"178"
		},
		undisclosedSize: {
			width:"400",
			height:"0"
		}
	},
	landscape:{
		pivot:{
			x:"480",
			y:"178"
		},
		undisclosedSize: {
			width:"960",
			height:"0"
		}
	},
    "water": {
        "type": "ocean",
        "horizonLevel": 0,
        "cameraAltitudeMeters": 10,
        "cameraFieldOfViewDegrees": 70,
        "reflectionShift": 0.0,
        "oceanFlowDirectionDegrees" : 0,
        "color":"#0d6ea6"
    },
    "propertiesUi": [
        {
            "type": "checkBox",
            "id": "fishAndShips",
            "label": "Fish and ships",
            "default": "true"
        },
        {
            "type": "checkBox",
            "id": "sand",
            "label": "Sand",
            "default": "true"
        }
        ,
        {
            "type": "checkBox",
            "id": "ice",
            "label": "Ice",
            "default": "false"
        }
    ],
    "surpriseMenuUi": [
        {
            "id": "titanic",
            "label": "Titanic",
            "emoji": "🛳"
        },
        {
            "id": "yellowSubmarine",
            "label": "Yellow submarine",
            "emoji": "🌼"
        }
    ]
    
}"""
        ),
        // 10
        NativeLandscapeDescription(
            """{name: "Sky", type: "plugin", id: "com.yowindow.sky",
        width: "1280", height: "1280",
       "overlayCopyrightBar": "true",
   about: "(C) Acme Studio
Art: Mark Dalton
Programming: Oliver Grant"
}"""
        )
    )

    /**
     * Relative asset folder path with no leading or trailing slash; being const in an object, Java
     * code sees it as a static field.
     */
    const val ASSETS_SHARE_PATH = "landscape/share"

    /**
     * A compile-time constant, so any branch that tests it is fixed when the code is built.
     */
    const val IS_VILLAGE_ALPHA = true

    /**
     * Each call builds new info objects from the same texts and puts them again, so calling it
     * twice offers the collection every id a second time.
     */
    fun load() {
        for (description in DESCRIPTIONS) {
            // A new info object is created per description; the checks below compare its id, not
            // the description text.
            var info = description.createInfo()
            // The station and ocean entries get a seven-day trial that is not rewarded. These
            // assignments run after createInfo, so they replace whatever the description produced.
            // Every other entry keeps the trial values createInfo gave it.
            if ("com.yowindow.station" == info.id) {
                info.trialDaysCounter = 7
                info.isRewardedTrial = false
            }
            if ("com.yowindow.ocean" == info.id) {
                info.trialDaysCounter = 7
                info.isRewardedTrial = false
            }
            // This id belongs to entry 1, whose name is Experiment, not to entry 0.
            if (info.id == "com.yowindow.village2") {
                // Only touches DebugFlags; nothing is changed on the info here
                DebugFlags
            }
            // The put comes last, so the collection receives the info with the trial values
            // already applied. What happens to an id that is already present is up to
            // LandscapeInfoCollection.
            LandscapeInfoCollection.put(info)
        }
    }
}
