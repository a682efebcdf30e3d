{"code":200,"error":false,"messages":{"data":{"user":{"nickName":"跑步的小王","gender":"男","email":"wang@example.com",
 "weight":"65.00","birthDay":"1998-03-15","mobile":"13800000000","location":"北京|北京市|朝阳区|奥林匹克森林公园"}}}}
