/* Stand-in for the engine's native libraries (cocos2d, box2d, cocosdenshion, game):
   built empty under each name, so that FeelElectric can load them. */
