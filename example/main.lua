-- An app's main.lua that uses every function of the plug-in.
local gravitum = require "plugin.gravitum"

gravitum.init("app-token", "app-secret", "sender-id", function()
	print("push message received in the foreground")
end)

gravitum.SetUserId("player-1")
gravitum.SetUserName("Ann")
gravitum.SetFacebookId("fb-1")
gravitum.SetDevicePushToken("device-token")
gravitum.SetUserGender("female")
gravitum.SetUserBirthday(28, 11, 2013)
gravitum.SetCustomFields({vip = true, coins = 5, clan = "red"})

gravitum.sendEvent("level_start")
gravitum.sendEvent("level_end", {level = 3, won = true, hero = "knight"})
gravitum.sendPurchaseEvent("gems", 4.99, "USD")

gravitum.endSession()
gravitum.startSession()
gravitum.show()
