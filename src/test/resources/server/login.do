{"code":200,"error":false,"messages":{"data":{
 "id":"passport_10001","passport":"stub-passport-10001","loginName":"13800000000","nickName":"跑步的小王",
 "profile":"avatar/10001.jpg","userType":"mobile",
 "user":{"id":"passport_10001","loginName":"13800000000","nickName":"跑步的小王","profile":"avatar/10001.jpg","gender":"男"}
}}}
